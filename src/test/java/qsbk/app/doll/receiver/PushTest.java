/*
 * Robolectric tests that hand the push receiver broadcasts carrying a token, a message or a tap.
 * They then check the binding state in preferences, the server's answers through call(), posted
 * notifications, started activities and events on the default EventBus. push() sends each
 * broadcast to the app's own package with a test name and settles before returning, so assertions
 * see the whole handling. Several tests start signed out or sign in part way, because the
 * receiver's behaviour depends on the login state.
 */
package qsbk.app.doll.receiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import qsbk.app.AppTest;
import qsbk.app.core.model.User;
import qsbk.app.core.utils.u;
import qsbk.app.doll.R;
import qsbk.app.doll.a_2;
import qsbk.app.doll.ui.*;

/** Push tokens, messages, taps and the server's sign-out, as the push service hands them to the receiver. */
public class PushTest extends AppTest {

    /**
     * Broadcasts, notifications and started activities are all sent and read through this
     * application's shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Map<String, Object> mEvent;

    private void push(String action, String key, String value) {
        // The action is appended to the prefix, e.g. TOKEN gives qsbk.app.doll.push.TOKEN;
        // setPackage limits delivery to this app.
        app.sendBroadcast(new Intent("qsbk.app.doll.push." + action).setPackage(app.getPackageName())
                .putExtra(key, value).putExtra("name", "test"));
        settle();
    }

    private static String message(String text, String type, Object... extra) throws Exception {
        JSONObject e = new JSONObject();
        // extra holds key/value pairs in turn, so an odd length throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extra.length; i += 2) e.put((String) extra[i], extra[i + 1]);
        // extra is nested as a JSON string, not an object; a null text or type drops that key,
        // because JSONObject.put with null removes the mapping.
        return new JSONObject().put("message", text).put("type", type).put("extra", e.toString()).toString();
    }

    private static String pref(String key) {
        // Returns an empty string when the key is unset, so an unbound state compares equal to "".
        return u.instance().getString(key, "");
    }

    private List<Notification> notes() {
        // Lists every notification posted so far in the test; callers take get(0) as the one just
        // posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private String started() {
        Intent next = shadowOf(app).getNextStartedActivity();
        // null when nothing was started, which the background sign-out case relies on.
        return next == null ? null : next.getComponent().getShortClassName();
    }

    @Subscribe
    public void onEvent(Map<String, Object> event) {
        // Keeps only the latest map posted while this test is registered.
        mEvent = event;
    }

    @Test
    public void tokenIsBoundAnonymouslyThenForTheUser() throws Exception {
        // Probing with call() binds the token itself, so err 0 shows the token was new to the
        // server and -804 shows it was bound before.
        push("TOKEN", "token", "");
        assertEquals(0, call("/v1/push/bind", null, "push_token", "").getInt("err")); // nothing was sent
        push("TOKEN", "token", "abc");
        // With nobody signed in, a non-empty token is bound anonymously and remembered under
        // pushBind.
        assertEquals("abc", pref("pushBind"));
        assertEquals(-804, call("/v1/push/bind", null, "push_token", "abc").getInt("err"));

        // After sign-in, the same token goes to the user bind endpoint with the session token and
        // is remembered under pushUserBind.
        signIn("c1");
        push("TOKEN", "token", "abc");
        assertEquals("abc", pref("pushUserBind"));
        assertEquals(-804, call("/v1/push/user/bind", pref("token"), "push_token", "abc").getInt("err"));
    }

    @Test
    public void bindDecision() throws Exception {
        // Binds old on the server in advance, so the app's own bind gets -804, which it must still
        // treat as bound.
        call("/v1/push/bind", null, "push_token", "old");
        u.instance().putString("pushToken", "old");
        PushHelper.toBindPushIfNot();
        settle();
        assertEquals("old", pref("pushBind")); // -804: already bound

        // An empty user with a stale token: the user bind is refused, and nothing is stored under
        // pushUserBind.
        a_2.getInstance().setUser(new User());
        a_2.getInstance().setToken("stale");
        PushHelper.toBindPushIfNot();
        settle();
        assertEquals("", pref("pushUserBind")); // refused: nothing kept

        // With all three keys equal no bind is sent, so the probe afterwards is the first request
        // the server sees for new.
        u.instance().putString("pushToken", "new");
        u.instance().putString("pushBind", "new");
        u.instance().putString("pushUserBind", "new");
        PushHelper.toBindPushIfNot();
        settle();
        assertEquals(0, call("/v1/push/bind", null, "push_token", "new").getInt("err")); // both bound: none sent
    }

    @Test
    public void messageShowsNotificationWhoseTapOpensItsScreen() throws Exception {
        signIn("c2");
        // redirect_type coupon makes the notification tap open the coupon screen, which is checked
        // by building it from the captured intent and reading its title.
        push("MESSAGE", "message", message("hi", "", "title", "T", "redirect_type", "coupon"));
        Notification n = notes().get(0);
        assertEquals("T", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hi", n.extras.getString(Notification.EXTRA_TEXT));
        // Sending the PendingIntent records the start on the application's shadow.
        n.contentIntent.send();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals("优惠券", Robolectric.buildActivity(CouponActivity.class, i).setup().get().getTitle());
    }

    @Test
    public void notificationTexts() throws Exception {
        push("MESSAGE", "message", message("hi", ""));
        assertTrue(notes().isEmpty()); // signed out

        signIn("c3");
        // An unread_count of 0 posts nothing; 3 posts the app name as the title and a sentence
        // built from two string resources around the number.
        push("MESSAGE", "message", new JSONObject().put("unread_count", 0).toString());
        assertTrue(notes().isEmpty());
        push("MESSAGE", "message", new JSONObject().put("unread_count", 3).toString());
        Notification n = notes().get(0);
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.msg_notify_you_receive) + 3 + app.getString(R.string.msg_notify_message_count),
                n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void tapOpensRedirectScreen() throws Exception {
        // The redirect is skipped and the main screen opens in its place.
        push("CLICK", "message", message(null, null, "redirect_type", "coupon"));
        assertEquals(".ui.MainActivity", started()); // signed out

        signIn("c4");
        // userpage with id 7 opens the user page, with a User whose origin_id is 7 and origin is
        // 2.
        push("CLICK", "message", message(null, null, "redirect_type", "userpage", "redirect_id", "7"));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(UserPageActivity.class.getName(), i.getComponent().getClassName());
        User user = (User) i.getSerializableExtra("user");
        assertEquals(7, user.origin_id);
        assertEquals(2, user.origin);
    }

    @Test
    public void redirectIntents() throws Exception {
        signIn("c5");
        // Each case is the redirect type, the id, and the expected short class name; an empty web
        // link lands on the main screen.
        String[][] cases = {{"msgcenter", "", ".ui.MessageActivity"}, {"web", "", ".ui.MainActivity"},
                {"web", "http://a/b", ".net.DollWebActivity"}, {"round", "3", ".net.DollWebActivity"},
                {"live", "9", ".ui.LivePullActivity"}, {"pay", "", "qsbk.app.pay.ui.PayActivity"},
                {"invite_code", "", ".ui.SettingInviteRewardActivity"}, {"home_tab", "1", ".ui.MainActivity"}};
        for (String[] c : cases) {
            // The third argument is 1 in every case; for live it comes back as the liveUserSource
            // extra 1L.
            Intent i = PushHelper.getRedirectIntent(app, c[0], c[1], "1");
            assertEquals(c[0], c[2], i.getComponent().getShortClassName());
            // The flags must be exactly NEW_TASK, with no other flag set.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, i.getFlags());
        }
        assertTrue(PushHelper.getRedirectIntent(app, "round", "3", "1").getStringExtra("link").contains("roundid=3&"));
        Intent live = PushHelper.getRedirectIntent(app, "live", "9", "1");
        assertEquals("9", live.getStringExtra("liveUserId"));
        assertEquals(1L, live.getLongExtra("liveUserSource", 0));
        assertEquals("1", PushHelper.getRedirectIntent(app, "home_tab", "1", "1").getStringExtra("homeTab"));
    }

    @Test
    public void systemLogoutSignsOutAndAsksToSignIn() throws Exception {
        signIn("c6");
        // Sets a user bind beforehand so the sign-out can be seen clearing it.
        u.instance().putString("pushUserBind", "abc");
        // Registered only around the push, so onEvent catches just the logout event.
        EventBus.getDefault().register(this);
        push("MESSAGE", "message", message("bye", "system_logout"));
        EventBus.getDefault().unregister(this);
        assertFalse(a_2.getInstance().isLogin());
        assertEquals("", pref("pushUserBind"));
        assertEquals("logout", mEvent.get("type"));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogToLoginActivity.class.getName(), i.getComponent().getClassName());
        // The sign-in prompt shows the message text; its button opens login and finishes the
        // prompt.
        DialogToLoginActivity dialog = Robolectric.buildActivity(DialogToLoginActivity.class, i).setup().get();
        assertEquals("bye", ((android.widget.TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        dialog.findViewById(R.id.btn_relogin).performClick();
        assertEquals(".ui.LoginActivity", started());
        assertTrue(dialog.isFinishing());

        signIn("c7");
        // Reports the app's process as cached, so this second sign-out happens in the background
        // and must start no screen.
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo();
        p.processName = app.getPackageName();
        p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
        push("MESSAGE", "message", message("bye", "system_logout"));
        assertFalse(a_2.getInstance().isLogin());
        assertNull(started()); // in the background: no screen
    }

    @Test
    public void avatarOpensUserPage() throws Exception {
        User user = signIn("c8");
        // With a user signed in, the main screen shows the avatar that opens that user's page.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        settle();
        main.findViewById(R.id.iv_avatar).performClick();
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(UserPageActivity.class.getName(), i.getComponent().getClassName());
        UserPageActivity page = Robolectric.buildActivity(UserPageActivity.class, i).setup().get();
        assertEquals(user.name, ((android.widget.TextView) page.findViewById(R.id.tv_name)).getText().toString());
        c.destroy(); // leaves the event bus
    }
}
