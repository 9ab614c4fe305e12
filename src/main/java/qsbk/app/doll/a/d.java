/*
 * Builds and posts a notification for a push message, on a shared "push" channel that is created
 * on Android 8 and later. The tap target comes from PushHelper.getRedirectIntent, given the
 * redirect fields of the extra JSON, or nulls when there is no extra. Logout pushes reuse one
 * fixed notification id; every other push gets a fresh id from a counter kept by the single
 * instance.
 */
package qsbk.app.doll.a;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import org.json.JSONObject;

import qsbk.app.doll.AppController;
import qsbk.app.doll.R;
import qsbk.app.doll.receiver.PushHelper;

/**
 * Push notifications; a tap opens the screen of the push's redirect.
 */
public class d {

    private static final String CHANNEL_ID = "push";
    private static final int LOGOUT_ID = 1;

    private static d sInstance;

    /**
     * Starts at 100, away from LOGOUT_ID, and starts over when the process restarts.
     */
    private int mNextId = 100;

    public static synchronized d instance() {
        if (sInstance == null) {
            sInstance = new d();
        }
        return sInstance;
    }

    public void showNotification(Context context, String type, String title, String message, long time, JSONObject extra) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists changes nothing, so calling this on every
            // push is fine.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = extra == null ? PushHelper.getRedirectIntent(context, null, null, null)
                : PushHelper.getRedirectIntent(context, extra.optString("redirect_type"),
                extra.optString("redirect_id"), extra.optString("redirect_source", "2"));
        // A second logout push replaces the first. Other pushes stack, with ids 100, 101, 102 in
        // order.
        int id = "system_logout".equals(type) ? LOGOUT_ID : mNextId++;
        // The id doubles as the request code, so each notification keeps its own intent and
        // FLAG_UPDATE_CURRENT never overwrites another's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setWhen(time)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        manager.notify(id, builder.build());
    }

    public void cancelLogoutNotification() {
        NotificationManager manager = (NotificationManager) AppController.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the single logout notification, whichever push posted it.
        manager.cancel(LOGOUT_ID);
    }
}
