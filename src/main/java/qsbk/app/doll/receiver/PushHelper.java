/*
 * Keeps the device's push token registered with the server and turns incoming push payloads into
 * notifications and screen launches. The toBindPush overloads read the token stored under
 * pushToken and choose the user-bind or anonymous-bind endpoint. On success, onBindSuccess records
 * the token under pushUserBind or pushBind, and toBindPushIfNot compares those records with the
 * current token so that a request is sent only when one is stale or empty. processPush handles a
 * received message and processPushClicked hands a tapped message's redirect fields to
 * getRedirectIntent, which maps them to an activity.
 */
package qsbk.app.doll.receiver;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import qsbk.app.core.model.User;
import qsbk.app.core.net.b_2;
import qsbk.app.core.utils.n;
import qsbk.app.core.utils.u;
import qsbk.app.doll.R;
import qsbk.app.doll.a.d;
import qsbk.app.doll.a_2;
import qsbk.app.doll.net.DollWebActivity;
import qsbk.app.doll.ui.CouponActivity;
import qsbk.app.doll.ui.DialogToLoginActivity;
import qsbk.app.doll.ui.LivePullActivity;
import qsbk.app.doll.ui.MainActivity;
import qsbk.app.doll.ui.MessageActivity;
import qsbk.app.doll.ui.SchemeRedirectActivity;
import qsbk.app.doll.ui.SettingInviteRewardActivity;
import qsbk.app.doll.ui.UserPageActivity;
import qsbk.app.pay.ui.PayActivity;

public class PushHelper {

    public static final String PUSH = "push";

    public static void toBindPush() {
        String pushToken = u.instance().getString("pushToken", "");
        toBindPush(pushToken);
    }

    public static void toBindPush(final String pushToken) {
        toBindPush(pushToken, false);
    }

    /**
     * Cancels the logout notification before reading the stored token; passing true asks for the
     * user-bind endpoint.
     */
    public static void toBindPush(boolean isPushUserBind) {
        d.instance().cancelLogoutNotification();

        String pushToken = u.instance().getString("pushToken", "");
        toBindPush(pushToken, isPushUserBind);
    }

    /**
     * Sends one bind request, and an empty or null token is only logged. The user endpoint is
     * chosen only when the caller asks for it and a user is logged in, so a logged-out caller
     * passing true still gets an anonymous bind.
     */
    public static void toBindPush(final String pushToken, final boolean isPushUserBind) {
        if (TextUtils.isEmpty(pushToken)) {
            n.e(PUSH, "push token is null");
            return;
        }

        final String url;
        if (a_2.getInstance().isLogin() && isPushUserBind) {
            url = "https://api.doll.example/v1/push/user/bind";
        } else {
            url = "https://api.doll.example/v1/push/bind";
        }

        b_2.getInstance().post(url, new qsbk.app.core.net.a_2() {
            @Override
            public Map<String, String> getParams() {
                // push_name is read when the request builds its parameters, while push_token is
                // the value captured when toBindPush was called.
                String pushName = u.instance().getString("pushName", "");
                Map<String, String> params = new HashMap<>();
                params.put("push_name", pushName);
                params.put("push_token", pushToken);
                return params;
            }

            @Override
            public void onSuccess(qsbk.app.core.net.b.a response) {
                super.onSuccess(response);

                PushHelper.onBindSuccess(pushToken, isPushUserBind);
            }

            @Override
            public void onFinished() {
                super.onFinished();
            }

            // Any other failure records nothing, so the stored record still differs and the next
            // toBindPushIfNot sends the request again.
            @Override
            public void onFailed(int errorCode, String reason) {
                // these error codes are also treated as a successful bind
                if (errorCode == -804 || errorCode == -805) {
                    PushHelper.onBindSuccess(pushToken, isPushUserBind);
                }
            }
        }, "bind_push", true);

    }

    /**
     * Login is checked again here, at response time, so if the user logged out while the request
     * was in flight the token is stored under pushBind even though the user endpoint was called.
     */
    public static void onBindSuccess(String pushToken, boolean isPushUserBind) {
        if (a_2.getInstance().isLogin() && isPushUserBind) {
            u.instance().putString("pushUserBind", pushToken);
        } else {
            u.instance().putString("pushBind", pushToken);
        }
    }

    /**
     * bind is true unless pushBind already equals the current token, and bindUser is true only for
     * a logged-in user whose pushUserBind differs. For example, a logged-in user with pushBind
     * equal to the token and an empty pushUserBind gets bind false and bindUser true, so one
     * request goes to the user endpoint. At most one request is sent per call, to the anonymous
     * endpoint only when bindUser is false.
     */
    public static void toBindPushIfNot() {
        String pushToken = u.instance().getString("pushToken", "");
        if (TextUtils.isEmpty(pushToken)) {
            n.e(PUSH, "push token is null");
            return;
        }

        String pushBindToken = u.instance().getString("pushBind", "");
        String pushBindUserToken = u.instance().getString("pushUserBind", "");
        boolean isLogin = a_2.getInstance().isLogin();
        n.d(PUSH, "to bind push if not, isLogin:" + isLogin + ", pushToken:" + pushToken +

                ", pushBindToken: " + pushBindToken +
                ", pushBindUserToken:" + pushBindUserToken);


        boolean bind = !(!TextUtils.isEmpty(pushBindToken) && pushToken.equals(pushBindToken));
        final boolean bindUser;
        if (isLogin) {
            bindUser = !(!TextUtils.isEmpty(pushBindUserToken) && pushToken.equals(pushBindUserToken));
        } else {
            bindUser = false;
        }

        if (bind || bindUser) {
            PushHelper.toBindPush(pushToken, bindUser);
        }
    }

    /**
     * The extra field is itself a JSON string, parsed a second time to get the notification title.
     * Any parse error, including an extra that is not valid JSON, is logged and the rest is
     * skipped, so that push shows no notification and causes no logout.
     */
    public static void processPush(Context context, String message, String extraContent) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            int unreadCount = jsonObject.optInt("unread_count", 0);
            String messageText = jsonObject.optString("message");
            String type = jsonObject.optString("type");

            JSONObject extra = null;
            String title = null;
            String strExtra = jsonObject.optString("extra");
            if (!TextUtils.isEmpty(strExtra)) {
                extra = new JSONObject(strExtra);
                title = extra.optString("title");
            }

            // With no message text but an unread_count above zero, the text is built from two
            // string resources around the count; a count of 3 gives the first resource, then 3,
            // then the second.
            if (TextUtils.isEmpty(messageText) && unreadCount > 0) {
                messageText = context.getResources().getString(R.string.msg_notify_you_receive)
                        + unreadCount
                        + context.getResources().getString(R.string.msg_notify_message_count);
            }

            // Read before any logout below, so it reflects the state when the push arrived; only a
            // logged-in user gets a notification, whose title falls back to the app name.
            boolean isLogin = qsbk.app.doll.b_2.isLogin();
            if (!TextUtils.isEmpty(messageText) && isLogin) {
                d.instance().showNotification(context, type,
                        TextUtils.isEmpty(title) ? context.getResources().getString(R.string.app_name) : title,
                        messageText,
                        System.currentTimeMillis(),
                        extra);
            }

            // A system_logout push always logs out, but the login dialog opens only when the app
            // is in the foreground and a user was logged in before this push; NEW_TASK is needed
            // because context need not be an activity.
            if ("system_logout".equals(type)) {
                qsbk.app.doll.b_2.doLogout();

                if (!qsbk.app.doll.b_2.isBackground(context) && isLogin) {
                    Intent logoutIntent = new Intent(context, DialogToLoginActivity.class);
                    logoutIntent.putExtra("message", messageText);
                    logoutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(logoutIntent);
                }
            }
        } catch (Exception e) {
            n.e(PUSH, "process push failed", e);
        }
    }

    /**
     * If parsing fails, the redirect fields stay null and getRedirectIntent falls back to
     * MainActivity. redirect_source defaults to 2 when the extra omits it, and extraContent
     * becomes the intent's title.
     */
    public static void processPushClicked(Context context, String message, String extraContent) {
        String redirectType = null;
        String redirectId = null;
        String redirectSource = null;
        try {
            JSONObject jsonObject = new JSONObject(message);
            String extra = jsonObject.optString("extra");
            if (!TextUtils.isEmpty(extra)) {
                JSONObject jobj = new JSONObject(extra);
                redirectType = jobj.optString("redirect_type");
                redirectId = jobj.optString("redirect_id");
                redirectSource = jobj.optString("redirect_source", "2");
            }
        } catch (Exception e) {
            n.e(PUSH, "process push clicked failed", e);
        }
        n.d(PUSH, "redirectType is " + redirectType);
        context.startActivity(getRedirectIntent(context, redirectType, redirectId, redirectSource, extraContent));
    }

    public static Intent getRedirectIntent(Context context, String redirectType, String redirectId, String redirectSource) {
        return getRedirectIntent(context, redirectType, redirectId, redirectSource, "");
    }

    /**
     * Starts from MainActivity and replaces it only for a logged-in user whose redirectType
     * matches case-insensitively and whose required fields are non-empty; every redirect while
     * logged out opens MainActivity.
     */
    public static Intent getRedirectIntent(Context context, String redirectType, String redirectId, String redirectSource, String title) {
        Intent intent = new Intent(context, MainActivity.class);
        if (a_2.getInstance().isLogin()) {
            if ("msgcenter".equalsIgnoreCase(redirectType)) {
                n.d(PUSH, "redirectType is msgcenter, user has login and click");
                intent = new Intent(context, MessageActivity.class);
            } else if ("web".equalsIgnoreCase(redirectType) && !TextUtils.isEmpty(redirectId)) {
                intent = new Intent(context, DollWebActivity.class);
                intent.putExtra("link", redirectId);
            } else if ("round".equalsIgnoreCase(redirectType) && !TextUtils.isEmpty(redirectId)) {
                String roundLink = String.format("https://api.doll.example/v1/doll/web/recorddetail?roundid=%s&catch=1&single=1", redirectId);
                intent = new Intent(context, DollWebActivity.class);
                intent.putExtra("link", roundLink);
            } else if ("userpage".equalsIgnoreCase(redirectType) && !TextUtils.isEmpty(redirectId) && !TextUtils.isEmpty(redirectSource)) {
                intent = new Intent(context, UserPageActivity.class);
                User user = new User();
                // A non-numeric source or id makes Long.parseLong throw NumberFormatException,
                // which neither this method nor processPushClicked catches.
                user.origin = Long.parseLong(redirectSource);
                user.origin_id = Long.parseLong(redirectId);
                intent.putExtra("user", user);
            } else if ("live".equalsIgnoreCase(redirectType) && !TextUtils.isEmpty(redirectId) && !TextUtils.isEmpty(redirectSource)) {
                intent = new Intent(context, LivePullActivity.class);
                intent.putExtra("liveUserId", redirectId);
                intent.putExtra("liveUserSource", Long.parseLong(redirectSource));
            } else if ("pay".equalsIgnoreCase(redirectType)) {
                intent = new Intent(context, PayActivity.class);
            } else if ("invite_code".equalsIgnoreCase(redirectType)) {
                intent = new Intent(context, SettingInviteRewardActivity.class);
            } else if ("coupon".equalsIgnoreCase(redirectType)) {
                intent = new Intent(context, CouponActivity.class);
            } else if ("home_tab".equalsIgnoreCase(redirectType)) {
                // home_tab keeps MainActivity and passes redirectId as the tab to show.
                intent.putExtra("homeTab", redirectId);
            }
        }

        // fromPush is false only when the caller is SchemeRedirectActivity, and true for any other
        // context, such as a receiver.
        intent.putExtra("fromPush", !(context instanceof SchemeRedirectActivity));
        intent.putExtra("redirectType", redirectType);
        intent.putExtra("title", title);
        // setFlags replaces any earlier flags; NEW_TASK lets the intent start from a non-activity
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Emptying pushUserBind makes the next toBindPushIfNot by a logged-in user send a user bind
     * again.
     */
    public static void clearPushUserBinded(){
        u.instance().putString("pushUserBind", "");
    }
}
