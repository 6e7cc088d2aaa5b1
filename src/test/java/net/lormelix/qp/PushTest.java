package net.lormelix.qp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import java.util.List;

import net.lormelix.libs.HFilesystem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Push: registration through the GCM stand-in, a message's notification, and its tap. */
public class PushTest extends AppTestBase {

    private static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /** The push service hands a message to the app's GCMIntentService. */
    private static Notification push(String message, String count) {
        // The intent is delivered as a start command; its RECEIVE action is what routes it, with
        // the message and pm_new_count extras, to onMessage.
        Robolectric.buildService(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", message).putExtra("pm_new_count", count)).create().startCommand(0, 1);
        Notification[] shown = new Notification[1];
        waitFor(() -> {
            List<Notification> all = notifications();
            shown[0] = all.isEmpty() ? null : all.get(all.size() - 1);
            return shown[0] != null && message.equals(shadowOf(shown[0]).getContentText());
        }, 3000);
        // This is checked again after waiting, so the result is the newest notification only if
        // its text is this message. Otherwise it is null, even when earlier notifications are
        // still showing.
        return shown[0] != null && message.equals(shadowOf(shown[0]).getContentText()) ? shown[0] : null;
    }

    private static void setPref(String key, boolean on) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, on).commit();
    }

    @Test
    public void firstStartRegistersAndTheServerStoresIt() {
        launch();
        // Robolectric records started services without running them, so the first one after launch
        // must be the registration intent for GCMIntentService.
        Intent reg = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), reg.getComponent().getClassName());
        // Running the intent here lets GCMIntentService receive the registration and pass the id
        // on to the server.
        Robolectric.buildService(GCMIntentService.class, reg).create().startCommand(0, 1);
        String id = reg.getStringExtra("registration_id");
        // This passes once the server holds this id under the installation's unique id, as its
        // gcmRegister action stores it.
        waitFor(() -> id.equals(server.registrationId(HFilesystem.getUniqueId())));

        // getNextStartedService consumes the queue, so null here means the second launch started
        // no new registration.
        launch();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void messageNotifiesAsTheSettingsSay() {
        Notification n = push("anna: Cześć!", "2");
        assertEquals("Wiadomości", shadowOf(n).getContentTitle());
        assertEquals("anna: Cześć!", shadowOf(n).getContentText());
        assertEquals(R.drawable.ic_notify, n.getSmallIcon().getResId());
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);

        setPref("pref_notifications_sound", false);
        // With sound turned off, only vibration is left in defaults.
        assertEquals(Notification.DEFAULT_VIBRATE, push("jan: Hej", "3").defaults);
        setPref("pref_notifications", false);
        // With notifications off nothing new is posted. The newest one is still "jan: Hej", whose
        // text differs from this message, so push returns null.
        assertNull(push("ola: ?", "4"));
    }

    @Test
    public void tapOpensTheRunningMainScreenOnFreshMessages() throws PendingIntent.CanceledException {
        AMain main = loginToMain("anna", "anna123");
        // This counts the server actions so far, so the final check only looks at requests made
        // after the tap.
        int loads = server.requests.size();
        push("jan: Hej", "3").contentIntent.send();
        open(ANotify.class);
        Intent i = started(AMain.class);
        // The running main screen gets the intent through onNewIntent. It must switch to page 0,
        // the messages tab, and show the pushed count 3 on its badge.
        controllerOf(main).newIntent(i);
        assertEquals(0, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("3", ((TextView) main.msgsItem.getActionView().findViewById(R.id.tvPmCount)).getText().toString());
        waitFor(() -> server.requests.subList(loads, server.requests.size()).contains("messages") && Global.msgsData != null);
    }

    @Test
    public void tapWithoutMainScreenStartsTheAppOnMessages() throws PendingIntent.CanceledException {
        loginToMain("anna", "anna123");
        // After a restart there is no main screen, so the tap goes through ANotify and ABoot
        // before AMain opens on the messages page.
        restartApp();
        push("jan: Hej", "3").contentIntent.send();
        open(ANotify.class);
        open(ABoot.class);
        AMain main = open(AMain.class);
        assertEquals(0, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        waitFor(() -> Global.msgsData != null);
    }
}
