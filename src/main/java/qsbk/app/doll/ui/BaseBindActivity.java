/*
 * Handles WeChat sign-in for the screens that extend this class. toBindWechat checks that WeChat
 * is installed and sends an auth request. WeChat's code comes back through a broadcast to
 * mWechatReceiver, which trades it for an access token. On success, the token, openid, expiry and
 * sns "wx" go into the protected fields, and requestBind(0) lets the subclass sign in with them.
 * Failures show a toast and hide the saving dialog. onDestroy unregisters the receiver even if a
 * subclass never registered it.
 */
package qsbk.app.doll.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.net.a_2;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.ac;
import qsbk.app.doll.R;
import qsbk.app.doll.receiver.PushHelper;

/**
 * Third-party sign-in: gets a token from WeChat, then lets the subclass sign in with it
 * (requestBind). Subclasses register mWechatReceiver for "remix_login".
 */
public abstract class BaseBindActivity extends BaseActivity {

    private static final String WECHAT_SECRET = "YOUR_WECHAT_APP_SECRET";

    /**
     * Filled only by a successful token exchange, just before requestBind is called.
     */
    protected String token;
    protected String sns;
    protected String openid;
    /**
     * Seconds, as the reply's expires_in gives them; 0 when missing.
     */
    protected long expires;

    // WXEntryActivity sends the sign-in code of the WeChat app here.
    protected BroadcastReceiver mWechatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            requestWechatToken(intent.getStringExtra("code"));
        }
    };

    /**
     * Sends the app id, secret and one-time code as parameters of a GET to the token endpoint.
     */
    private void requestWechatToken(final String code) {
        qsbk.app.core.net.b_2.getInstance().get("https://api.weixin.example/sns/oauth2/access_token", new a_2() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("appid", qsbk.app.doll.share.b.c.APP_ID);
                map.put("secret", WECHAT_SECRET);
                map.put("code", code);
                map.put("grant_type", "authorization_code");
                return map;
            }

            @Override
            public void onSuccess(qsbk.app.core.net.b.a result) {
                // Read from the parsed reply; the openid identifies the WeChat user for this app.
                token = result.getSimpleDataStr("access_token");
                openid = result.getSimpleDataStr("openid");
                expires = result.getParent().optLong("expires_in");
                sns = "wx";
                // The subclass receives 0 here; what the count means is up to the subclass.
                requestBind(0);
            }

            @Override
            public void onFailed(int errorCode, String error) {
                ac.Short(error);
                hideSavingDialog();
            }
        });
    }

    protected void toBindWechat() {
        IWXAPI api = WXAPIFactory.createWXAPI(this, qsbk.app.doll.share.b.c.APP_ID);
        api.registerApp(qsbk.app.doll.share.b.c.APP_ID);
        // Without WeChat no request is sent, so the saving dialog is hidden here.
        if (!api.isWXAppInstalled()) {
            ac.Short(R.string.login_wechat_not_installed);
            hideSavingDialog();
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // WeChat sends this state back together with the code.
        req.state = "doll_login";
        api.sendReq(req);
    }

    protected abstract void requestBind(int count);

    protected void toPushUserBind() {
        PushHelper.toBindPush(true);
    }

    @Override
    protected void onDestroy() {
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException;
            // that case is expected and ignored.
            unregisterReceiver(mWechatReceiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
        super.onDestroy();
    }
}
