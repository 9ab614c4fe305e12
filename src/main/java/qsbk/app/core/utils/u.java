/*
 * Singleton over the private SharedPreferences file qsbk_app. Each put or remove goes through
 * apply, so reads see the change at once while the disk write happens in the background.
 */
package qsbk.app.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences ("qsbk_app").
 */
public class u {
    private static u sInstance;
    private final Context mContext;
    private final SharedPreferences mPrefs;

    private u(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences("qsbk_app", Context.MODE_PRIVATE);
    }

    public static synchronized u instance() {
        Context context = b_2.getInstance().getAppContext();
        // The instance is rebuilt whenever b_2 holds a different application context than the one
        // it was built with.
        if (sInstance == null || sInstance.mContext != context) {
            sInstance = new u(context);
        }
        return sInstance;
    }

    public String getString(String key, String def) {
        return mPrefs.getString(key, def);
    }

    public void putString(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    public int getInt(String key, int def) {
        return mPrefs.getInt(key, def);
    }

    public void putInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public boolean contains(String key) {
        return mPrefs.contains(key);
    }

    public void removeKey(String key) {
        mPrefs.edit().remove(key).apply();
    }
}
