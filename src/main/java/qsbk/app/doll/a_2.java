/*
 * Stores the account through the preferences wrapper u: the user as Gson JSON, plus the token and
 * user signature strings. Each getUser call parses the JSON anew, so a returned User is a separate
 * object. Changes to that object are not saved until setUser is called.
 */
package qsbk.app.doll;

import android.text.TextUtils;

import com.google.gson.Gson;

import qsbk.app.core.model.User;
import qsbk.app.core.utils.u;

/**
 * The signed-in account, kept in preferences: user JSON under "user", "token", "user_sig".
 */
public class a_2 {

    private static a_2 sInstance;

    private final Gson mGson = new Gson();

    public static synchronized a_2 getInstance() {
        if (sInstance == null) {
            sInstance = new a_2();
        }
        return sInstance;
    }

    public User getUser() {
        String json = u.instance().getString("user", "");
        // Empty or missing JSON means nobody is signed in.
        return TextUtils.isEmpty(json) ? null : mGson.fromJson(json, User.class);
    }

    public void setUser(User user) {
        if (user == null) {
            u.instance().removeKey("user");
        } else {
            u.instance().putString("user", mGson.toJson(user));
        }
    }

    public void setToken(String token) {
        u.instance().putString("token", token);
    }

    public boolean isLogin() {
        // Signed in only when both a stored user and a non-empty token exist.
        return getUser() != null && !TextUtils.isEmpty(u.instance().getString("token", ""));
    }

    public void clearAccount() {
        u.instance().removeKey("user");
        u.instance().removeKey("token");
        u.instance().removeKey("user_sig");
    }

    public String getUserSig() {
        return u.instance().getString("user_sig", "");
    }

    public void setUserSig(String userSig) {
        u.instance().putString("user_sig", userSig);
    }

    public long getUserId() {
        User user = getUser();
        // 0 stands for no signed-in user.
        return user == null ? 0 : user.getOriginId();
    }
}
