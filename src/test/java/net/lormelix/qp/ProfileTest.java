/*
 * Tests the profile screen (AUser, with FUserImg picture pages) and the conversation screen
 * (AUserMsgs). Each is opened the way the app opens it: from the "Wszyscy" grid, from a menu item,
 * or directly with an intent carrying user_name. The tests wait on real threads for server data to
 * fill the views. They then check the text, the layout rules, the menu items and how each screen
 * behaves when the server is unreachable.
 */
package net.lormelix.qp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** A profile (AUser, FUserImg) and a conversation (AUserMsgs), opened as the app opens them. */
public class ProfileTest extends AppTestBase {

    /**
     * The main screen comes from profileFromGrid and is used again when a test opens its own
     * profile from there.
     */
    private AMain main;

    /** Logged in as anna, the user taps a person of the "Wszyscy" tab. */
    private AUser profileFromGrid(int pos) {
        main = loginToMain("anna", "anna123");
        GridView grid = FCommon.fragments.get(2).grid.getRefreshableView();
        waitFor(() -> grid.getAdapter().getCount() > 0);
        // The click passes no view, so the grid's click handler may use only the position.
        grid.performItemClick(null, pos, 0);
        AUser user = open(AUser.class);
        // A filled status text marks the end of the profile's load.
        waitFor(() -> text(user, R.id.tvUserStatus).length() > 0);
        return user;
    }

    private AUserMsgs conversationWith(String user_name) {
        // Login runs only once, so a second conversation in the same test reuses the session.
        if (!Global.isLogged) loginToMain("anna", "anna123");
        // The screen is built with an explicit intent carrying user_name and mode "msgs", as the
        // app's own intent would.
        AUserMsgs msgs = run(Robolectric.buildActivity(AUserMsgs.class, new Intent(RuntimeEnvironment.getApplication(), AUserMsgs.class)
                .putExtra("user_name", user_name).putExtra("mode", "msgs")));
        // The hidden progress bar marks the end of the conversation's load.
        waitFor(() -> msgs.findViewById(R.id.pbUserMsgs).getVisibility() == View.GONE);
        return msgs;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsStatusDetailsAndOnePictureWithoutIndicator() {
        AUser jan = profileFromGrid(0);
        assertEquals("jan", jan.getSupportActionBar().getTitle());
        String sub = jan.getSupportActionBar().getSubtitle().toString();
        // The subtitle is age, city and distance; the distance ends in " km".
        assertTrue(sub, sub.startsWith("31, Kraków, ") && sub.endsWith(" km"));
        assertEquals("Spotkanie", text(jan, R.id.tvUserStatus));
        // jan has no status text, so its view is hidden; piotr's is shown.
        assertEquals(View.GONE, jan.findViewById(R.id.tvUserStatusText).getVisibility());
        RelativeLayout detail = (RelativeLayout) jan.findViewById(R.id.llUserDetail);
        TextView heading = (TextView) detail.getChildAt(2);
        assertEquals("O mnie", heading.getText().toString());
        // Child 2 of the detail panel is the "O mnie" heading, placed below the status. Label and
        // value pairs follow it, such as "Wzrost" and "182 cm".
        assertEquals(R.id.tvUserStatus, ((RelativeLayout.LayoutParams) heading.getLayoutParams()).getRules()[RelativeLayout.BELOW]);
        assertEquals("Wzrost", ((TextView) detail.getChildAt(3)).getText().toString());
        assertEquals("182 cm", ((TextView) detail.getChildAt(4)).getText().toString());
        int shown = detail.getChildCount();
        // Pause then resume must not add the details again, so the child count stays the same.
        controllerOf(jan).pause().resume(); // back from another screen
        assertEquals(shown, detail.getChildCount());
        assertEquals(1, ((ViewPager) jan.findViewById(R.id.pager)).getAdapter().getCount());
        // With one picture, the page indicator is hidden.
        assertEquals(View.GONE, jan.findViewById(R.id.indicator).getVisibility());
    }

    @Test
    public void picturesPageWithIndicatorAndATapHidesBarAndDescription() {
        AUser piotr = profileFromGrid(2);
        assertEquals("Szukam kogoś na dłużej", text(piotr, R.id.tvUserStatusText));
        assertEquals(View.VISIBLE, piotr.findViewById(R.id.indicator).getVisibility());
        assertEquals(3, ((ViewPager) piotr.findViewById(R.id.pager)).getAdapter().getCount());
        // The first added fragment is the first picture page.
        View page = ((FUserImg) piotr.getSupportFragmentManager().getFragments().get(0)).getView();
        ImageView img = (ImageView) page.findViewById(R.id.imageView);
        TextView desc = (TextView) page.findViewById(R.id.tvUserImgDesc);
        assertEquals("Rower", desc.getText().toString());
        // The wait ends when the placeholder drawable has been replaced by the loaded bitmap.
        waitFor(() -> img.getDrawable() instanceof BitmapDrawable && !(img.getDrawable().getClass().getName().contains("Async")));
        assertNotNull(((BitmapDrawable) img.getDrawable()).getBitmap());
        // A tap on the picture hides both the action bar and the description.
        img.performClick();
        assertFalse(piotr.getSupportActionBar().isShowing());
        assertEquals(View.GONE, desc.getVisibility());
    }

    @Test
    public void detailsPanelTogglesBetweenFirstHeightAndWholeScreen() {
        AUser jan = profileFromGrid(0);
        View sc = jan.findViewById(R.id.scDetail);
        // The panel's height as first laid out is the value a second toggle must restore.
        int first = sc.getHeight();
        assertTrue(first > 0);
        // tvHider stretches the panel to MATCH_PARENT, and a tap on the status then puts the first
        // height back.
        jan.findViewById(R.id.tvHider).performClick();
        assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, sc.getLayoutParams().height);
        jan.findViewById(R.id.tvUserStatus).performClick();
        assertEquals(first, sc.getLayoutParams().height);
    }

    @Test
    public void profileThatCantBeHadTellsWhy() {
        loginToMain("anna", "anna123");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AUser.class).putExtra("user_name", "nobody");
        AUser nobody = run(Robolectric.buildActivity(AUser.class, i));
        // An unknown user and an unreachable server give two different messages in tvInfo.
        waitFor(() -> text(nobody, R.id.tvInfo).equals("Nie ma takiego użytkownika"));
        server.stop();
        AUser offline = run(Robolectric.buildActivity(AUser.class, i));
        waitFor(() -> text(offline, R.id.tvInfo).equals("Nie udało się pobrać danych profilu"));
    }

    /** The menu as the action bar gets it from the screen. */
    private static com.actionbarsherlock.view.Menu menuOf(AUser a) {
        // The menu is built by calling onCreateOptionsMenu directly on a Robolectric menu wrapped
        // for ActionBarSherlock.
        com.actionbarsherlock.view.Menu m = new MenuWrapper(new RoboMenu(a));
        a.onCreateOptionsMenu(m);
        return m;
    }

    @Test
    public void profileMenuOpensConversationButNotOnOwnProfile() {
        AUser jan = profileFromGrid(0);
        assertNotNull(menuOf(jan).findItem(R.id.mUserMsgs));
        shadowOf(jan).clickMenuItem(R.id.mUserMsgs);
        assertEquals("jan", started(AUserMsgs.class).getStringExtra("user_name"));

        shadowOf(main).clickMenuItem(R.id.mMe);
        // The own profile, opened through the main screen's "me" item, has no conversation item.
        assertNull(menuOf(open(AUser.class)).findItem(R.id.mUserMsgs));
    }

    @Test
    public void conversationListsMessagesByWhoWroteThem() {
        AUserMsgs msgs = conversationWith("jan");
        // The conversation's subtitle is age and city, with no distance.
        assertEquals("31, Kraków", msgs.getSupportActionBar().getSubtitle());
        ListView lv = (ListView) msgs.findViewById(R.id.lvMsgs);
        assertEquals(1, lv.getAdapter().getCount());
        // jan's message is left-aligned, the side for messages from the other user.
        assertEquals(Gravity.LEFT, ((LinearLayout) lv.getAdapter().getView(0, null, lv)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(View.GONE, msgs.findViewById(R.id.tvInfoUserMsgs).getVisibility());

        // ola has no messages, so the info view shows the empty-list text.
        assertEquals("Lista jest pusta", text(conversationWith("ola"), R.id.tvInfoUserMsgs));
    }

    @Test
    public void sendPostsShowsTheAnswerAndConversationsReloadLater() {
        AUserMsgs msgs = conversationWith("jan");
        ListView lv = (ListView) msgs.findViewById(R.id.lvMsgs);
        EditText et = (EditText) msgs.findViewById(R.id.etMsg);
        int sent = server.requests.size();
        msgs.findViewById(R.id.ibSend).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_empty_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(msgs.findViewById(R.id.ibSend).isClickable());
        // An empty message toasts, sends no request and leaves the send button clickable.
        assertEquals(sent, server.requests.size());

        // msgsData is set to non-null so the assertion below can show that sending clears it,
        // which makes the conversation list reload later.
        Global.msgsData = new org.json.JSONArray();
        et.setText("Chętnie, o 17?");
        msgs.findViewById(R.id.ibSend).performClick();
        assertEquals("", et.getText().toString());
        assertNull(Global.msgsData);
        // The answer adds the sent message as row 1, right-aligned as the user's own.
        waitFor(() -> lv.getAdapter().getCount() == 2);
        View mine = lv.getAdapter().getView(1, null, lv);
        assertEquals("Chętnie, o 17?", ((TextView) mine.findViewById(R.id.tvTxt)).getText().toString());
        assertEquals(Gravity.RIGHT, ((LinearLayout) mine).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

        // With no server, the send button is expected to become clickable again once the request
        // fails.
        server.stop(); // no answer: the screen can send again
        et.setText("Jesteś?");
        msgs.findViewById(R.id.ibSend).performClick();
        waitFor(() -> msgs.findViewById(R.id.ibSend).isClickable());
    }

    @Test
    public void conversationMenuAndUpOpenTheProfile() {
        AUserMsgs msgs = conversationWith("jan");
        shadowOf(msgs).clickMenuItem(R.id.mMsgProfil);
        assertEquals("jan", started(AUser.class).getStringExtra("user_name"));
        // Both the profile menu item and the Up (home) item start AUser for jan.
        shadowOf(msgs).clickMenuItem(android.R.id.home);
        assertEquals("jan", started(AUser.class).getStringExtra("user_name"));
    }
}
