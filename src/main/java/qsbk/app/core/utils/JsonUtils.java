/*
 * Parses JSON text into a TypeToken's type with a fresh Gson.
 */
package qsbk.app.core.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class JsonUtils {

    public static <T> T fromJson(String json, TypeToken<T> type) {
        return new Gson().fromJson(json, type);
    }
}
