/*
 * Shows short or long toasts through the application context held by b_2, so no activity is
 * needed. The resource-id forms look the text up first, and all of them need init to have run.
 */
package qsbk.app.core.utils;

import android.widget.Toast;

public class ac {

    public static void Short(String text) {
        Toast.makeText(b_2.getInstance().getAppContext(), text, Toast.LENGTH_SHORT).show();
    }

    public static void Short(int resId) {
        Short(b_2.getInstance().getAppContext().getString(resId));
    }

    public static void Long(String text) {
        Toast.makeText(b_2.getInstance().getAppContext(), text, Toast.LENGTH_LONG).show();
    }

    public static void Long(int resId) {
        Long(b_2.getInstance().getAppContext().getString(resId));
    }
}
