/*
 * Receives push messages through GCM and turns them into a status-bar notification that opens
 * ANotify on the messages screen. onRegistered() reports the new registration id with the device
 * id to the server; onMessage() posts a notification when the user's preference allows it, with
 * sound and vibration each governed by its own preference.
 */
package net.lormelix.qp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.HashMap;

import net.lormelix.libs.App;
import net.lormelix.libs.HFilesystem;

public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        // The sender id handed to the base service comes from Global.
        super(Global.gcmSenderId);
    }

    @Override
    protected void onError(Context context, String errorId) {
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // The service can run when no screen has loaded the preferences yet, so they are loaded
        // here from the default shared preferences; notification() relies on this being non-null.
        if(Global.settings==null) Global.settings = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        // Notifications are on unless the user turned them off; the message text and unread count
        // come from the push extras.
        if(Global.settings.getBoolean("pref_notifications", true)) notification(context, intent.getExtras().getString("message"), intent.getExtras().getString("pm_new_count"));
    }

    @Override
    protected void onRegistered(Context context, String registration_id) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("action", "gcmRegister");
        // No callback action is passed, so the registration result is not reported to any screen.
        params.put("udid", HFilesystem.getUniqueId());
        params.put("registration_id", registration_id);
        new HRemoteApi().execute(HUri.build(params), null, null, null);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
    }

    public void notification(Context context, String message, String pm_new_count) {
        Intent intent = new Intent(context, ANotify.class);
        intent.putExtra("openMsgs", true);
        intent.putExtra("pm_new_count", pm_new_count);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so each new push
        // replaces its extras with the latest count.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification noti = new NotificationCompat.Builder(context)
                .setContentTitle("Wiadomości")
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_notify)
                .setTicker(message)
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Sound and vibration default to on and are added to the builder's defaults only when
        // their preferences allow.
        noti.flags |= Notification.FLAG_AUTO_CANCEL;
        if(Global.settings.getBoolean("pref_notifications_sound", true)) noti.defaults |= Notification.DEFAULT_SOUND;
        if(Global.settings.getBoolean("pref_notifications_vibrate", true)) noti.defaults |= Notification.DEFAULT_VIBRATE;

        // Always id 0, so a newer message replaces the previous notification instead of adding
        // another.
        notificationManager.notify(0, noti);
    }

}
