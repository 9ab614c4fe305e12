// Stands in for the live video SDK's sign-in: signs in when id and signature are non-empty and
// answers on the main thread.
package com.tencent.ilivesdk.core;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.ilivesdk.ILiveCallBack;

public class ILiveLoginManager {

    private static final ILiveLoginManager sInstance = new ILiveLoginManager();

    private boolean mLogin;

    public static ILiveLoginManager getInstance() {
        return sInstance;
    }

    public boolean isLogin() {
        return mLogin;
    }

    public void iLiveLogin(final String id, final String sig, final ILiveCallBack callBack) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(id) || TextUtils.isEmpty(sig)) {
                    callBack.onError("ILiveSDK", -1, "empty id or sig");
                } else {
                    mLogin = true;
                    callBack.onSuccess(id);
                }
            }
        });
    }
}
