/*
 * Fetches the server config and stores the raw JSON in the preferences under config_info. Each
 * getter reads single settings back from that string on every call, so readers see an update as
 * soon as it is stored.
 */
package qsbk.app.core.utils;

import org.json.JSONException;
import org.json.JSONObject;

import qsbk.app.core.net.a_2;

/**
 * The server's config, kept in the preferences under "config_info".
 */
public class f {
    private static f sInstance;

    public static synchronized f instance() {
        if (sInstance == null) {
            sInstance = new f();
        }
        return sInstance;
    }

    public void updateConfigInfo() {
        // Tag config_info with cancelSameTag makes a new refresh cancel one still in flight; a
        // failure leaves the stored config as it was.
        qsbk.app.core.net.b_2.getInstance().get("https://api.claw.example/v1/doll/config", new a_2() {
            @Override
            public void onSuccess(JSONObject response) {
                u.instance().putString("config_info", response.toString());
            }
        }, "config_info", true);
    }

    public void deleteConfigAndUpdate() {
        u.instance().removeKey("config_info");
        updateConfigInfo();
    }

    private JSONObject config() {
        try {
            // A missing or unreadable config reads as an empty object, so the getters return 0 or
            // "".
            return new JSONObject(u.instance().getString("config_info", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public int getABTest() {
        return config().optInt("abtest");
    }

    public String getPayCardBg(String cardType) {
        JSONObject bg = config().optJSONObject("pay_card_bg");
        return bg == null ? "" : bg.optString(cardType);
    }

    public String getFreeCatch() {
        return config().optString("free_catch");
    }
}
