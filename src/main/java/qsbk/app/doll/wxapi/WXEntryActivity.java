/*
 * Takes intents that the WeChat SDK sends back and hands each one to an IWXAPI built with
 * b.c.APP_ID. This happens both on creation and, for a re-delivered intent, in onNewIntent. The
 * SDK then calls onReq or onResp. When handleIntent returns false the activity finishes at once. A
 * response to a sign-in request goes out as a remix_login broadcast that carries its code. Any
 * other response goes out under BaseShareActivity.WX_STATE as success or cancel. Both callbacks
 * end by finishing the activity.
 */
package qsbk.app.doll.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import qsbk.app.doll.share.BaseShareActivity;
import qsbk.app.doll.share.b;

/**
 * The WeChat app answers here: a sign-in code or the result of a share, passed on as a broadcast.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI mApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApi = WXAPIFactory.createWXAPI(this, b.c.APP_ID);
        if (!mApi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent, not the one that created the
        // activity.
        setIntent(intent);
        if (!mApi.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            sendBroadcast(new Intent("remix_login").putExtra("code", ((SendAuth.Resp) resp).code));
        } else {
            sendBroadcast(new Intent(BaseShareActivity.WX_STATE)
                    .putExtra("share_result", resp.errCode == 0 ? "success" : "cancel"));
        }
        finish();
    }
}
