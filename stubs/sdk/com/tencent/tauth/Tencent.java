// Stands in for the QQ SDK and the QQ app: a share to QQ or Qzone is answered on the main thread as
// the QQ app does after a share, with onComplete({"ret":0}); the QQ app's page is a log line (tag "qq").
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        answerShared("qq", params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        answerShared("qzone", params, listener);
    }

    /**
     * Hands an answer carried in the result intent (extra "qq_result": complete, cancel or error)
     * to the listener; false when the intent carries none.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        String result = data == null ? null : data.getStringExtra("qq_result");
        if (result == null) {
            return false;
        }
        if ("cancel".equals(result)) {
            listener.onCancel();
        } else if ("error".equals(result)) {
            listener.onError(new UiError(-1, data.getStringExtra("qq_error"), null));
        } else {
            listener.onComplete(ok());
        }
        return true;
    }

    private static void answerShared(String to, Bundle params, final IUiListener listener) {
        Log.i("qq", to + ": " + params.getString("title") + " | " + params.getString("summary") + " | "
                + params.getString("targetUrl") + " | " + params.get("imageUrl"));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(ok());
            }
        });
    }

    private static JSONObject ok() {
        try {
            return new JSONObject().put("ret", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
