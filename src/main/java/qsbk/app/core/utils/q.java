/*
 * Lazily created singleton that reports network connectivity through the system
 * ConnectivityManager, using the application context from b_2.
 */
package qsbk.app.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class q {
    private static q sInstance;

    public static synchronized q getInstance() {
        if (sInstance == null) {
            sInstance = new q();
        }
        return sInstance;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) b_2.getInstance().getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network counts as unavailable, and so does one that exists but is not
        // connected.
        return info != null && info.isConnected();
    }
}
