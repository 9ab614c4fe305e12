/*
 * Dispatches broadcasts by action. The token action saves the push token and name in preferences,
 * then asks PushHelper to bind. The message and click actions pass the raw message and extra
 * strings to PushHelper unparsed. Other actions are ignored.
 */
package qsbk.app.doll.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import qsbk.app.core.utils.u;

/**
 * Receives what the push service sends: the device token, messages and taps on them.
 */
public class PushReceiver extends BroadcastReceiver {

    public static final String ACTION_TOKEN = "qsbk.app.doll.push.TOKEN";
    public static final String ACTION_MESSAGE = "qsbk.app.doll.push.MESSAGE";
    public static final String ACTION_CLICK = "qsbk.app.doll.push.CLICK";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_TOKEN.equals(action)) {
            u.instance().putString("pushToken", intent.getStringExtra("token"));
            u.instance().putString("pushName", intent.getStringExtra("name"));
            // Runs on every token broadcast; PushHelper decides whether a bind is still needed.
            PushHelper.toBindPushIfNot();
        } else if (ACTION_MESSAGE.equals(action)) {
            // Arrival and tap go to separate PushHelper methods, so one push can be handled twice:
            // once when shown, once when tapped.
            PushHelper.processPush(context, intent.getStringExtra("message"), intent.getStringExtra("extra"));
        } else if (ACTION_CLICK.equals(action)) {
            PushHelper.processPushClicked(context, intent.getStringExtra("message"), intent.getStringExtra("extra"));
        }
    }
}
