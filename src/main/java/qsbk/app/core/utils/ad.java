/*
 * Screen size helpers based on the application's display metrics.
 */
package qsbk.app.core.utils;

import android.util.DisplayMetrics;

public class ad {

    private static DisplayMetrics metrics() {
        return b_2.getInstance().getAppContext().getResources().getDisplayMetrics();
    }

    public static int dp2Px(int dp) {
        // Adding 0.5 rounds to nearest: 3 dp at density 1.5 gives 5 px.
        return (int) (dp * metrics().density + 0.5f);
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }
}
