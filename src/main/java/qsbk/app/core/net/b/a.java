/*
 * Wraps a parsed JSON answer and reads single fields from it, or converts it with Gson into typed
 * objects, either whole or one key at a time.
 */
package qsbk.app.core.net.b;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

/**
 * The JSON answer of a request.
 */
public class a {
    private final JSONObject mParent;

    public a(JSONObject parent) {
        mParent = parent;
    }

    public JSONObject getParent() {
        return mParent;
    }

    public String getSimpleDataStr(String key) {
        // optString and optInt give "" and 0 for a missing key.
        return mParent.optString(key);
    }

    public int getSimpleDataInt(String key) {
        return mParent.optInt(key);
    }

    public <T> T getResponse(TypeToken<T> type) {
        return new Gson().fromJson(mParent.toString(), type);
    }

    public <T> T getResponse(String key, TypeToken<T> type) {
        Object value = mParent.opt(key);
        // A missing key gives null; otherwise the value's JSON text is parsed again into the
        // requested type.
        return value == null ? null : new Gson().fromJson(value.toString(), type);
    }
}
