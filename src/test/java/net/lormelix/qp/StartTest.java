package net.lormelix.qp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start (ABoot) and log in (ALogin), against the stand-in server. */
public class StartTest extends AppTestBase {

    @Test
    public void noTokenOpensLoginAndLoginOpensMainWithServerLists() {
        launch();
        ALogin login = open(ALogin.class);
        System.out.println("ABoot -> ALogin");
        typeLogin(login, "anna", "anna123");
        open(ABoot.class);
        System.out.println("ALogin -> ABoot (lists)");
        AMain main = open(AMain.class);
        System.out.println("ABoot -> AMain: " + main.getSupportActionBar().getTitle());

        assertEquals("anna", main.getSupportActionBar().getTitle());
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // The pager must have exactly these five tabs, in this order.
        String[] titles = {"Wiadomości", "Miejsca", "Wszyscy", "Online", "W pobliżu"};
        assertEquals(titles.length, pager.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
        // The token received at login must also be persisted, so that a restart can use it.
        assertEquals(Global.authToken, Global.settings.getString("authToken", null));
    }

    @Test
    public void storedTokenGoesStraightToMain() {
        loginToMain("anna", "anna123");
        restartApp();
        launch();
        AMain m = open(AMain.class);
        assertEquals("anna", m.getSupportActionBar().getTitle());
    }

    @Test
    public void refusedTokenOpensLogin() {
        // The server never issued this token, so its lookup fails and it answers with an auth
        // error.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("authToken", "not-a-token").commit();
        launch();
        started(ALogin.class);
    }

    @Test
    public void wrongPasswordShowsServerMessageAndStays() {
        launch();
        typeLogin(open(ALogin.class), "anna", "wrong");
        // The server's login error text is shown as it is, and no activity starts.
        waitFor(() -> "Nieprawidłowa nazwa użytkownika lub hasło".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void unreachableServerWithStoredTokenOpensLogin() {
        loginToMain("anna", "anna123"); // an earlier request that succeeded
        restartApp();
        // The server stops after the first login, so the stored token's check at the next launch
        // cannot reach it.
        server.stop();
        launch();
        started(ALogin.class);
    }

    @Test
    public void emptyFieldIsRefused() {
        launch();
        typeLogin(open(ALogin.class), "anna", "");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_empty_login), ShadowToast.getTextOfLatestToast());
        // The empty password is refused before any request is sent: the server logged no action.
        assertEquals(0, server.requests.size());
    }
}
