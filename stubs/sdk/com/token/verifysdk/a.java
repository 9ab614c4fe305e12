// Stands in for the captcha verification SDK: its page is opened for a result; whoever answers it
// gives RESULT_OK with the extra "ticket".
package com.token.verifysdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class a {

    private static final a sCoder = new a();

    public static a getVerifyCoder() {
        return sCoder;
    }

    public void startVerifyActivityForResult(Activity activity, String url, int requestCode) {
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), requestCode);
    }
}
