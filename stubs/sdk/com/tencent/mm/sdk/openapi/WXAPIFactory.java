// Stands in for the WeChat SDK and the WeChat app. The app counts as installed; sendReq answers as
// the WeChat app does, by starting <package>.wxapi.WXEntryActivity with the answer in its extras:
// a share is done (errCode 0), a sign-in gets a code made from the request (one WeChat user: the same code).
// The share page of the WeChat app is a log line (tag "wechat").
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new Api(context);
    }

    private static class Api implements IWXAPI {
        private final Context mContext;

        Api(Context context) {
            mContext = context;
        }

        @Override
        public boolean registerApp(String appId) {
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            String pkg = mContext.getPackageName();
            Intent intent = new Intent().setClassName(pkg, pkg + ".wxapi.WXEntryActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("_wx_errcode", 0);
            intent.putExtra("_wx_transaction", req.transaction);
            if (req instanceof SendAuth.Req) {
                String state = ((SendAuth.Req) req).state;
                intent.putExtra("_wx_auth", true);
                intent.putExtra("_wx_state", state);
                intent.putExtra("_wx_code", "wxcode_" + (state != null ? state : req.transaction));
            } else if (req instanceof SendMessageToWX.Req) {
                SendMessageToWX.Req share = (SendMessageToWX.Req) req;
                Object page = share.message.mediaObject;
                Log.i("wechat", "scene " + share.scene + ": " + share.message.title + " | " + share.message.description
                        + " | " + (page instanceof WXWebpageObject ? ((WXWebpageObject) page).webpageUrl : "image"));
            }
            mContext.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !intent.hasExtra("_wx_errcode")) {
                return false;
            }
            BaseResp resp;
            if (intent.getBooleanExtra("_wx_auth", false)) {
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.code = intent.getStringExtra("_wx_code");
                auth.state = intent.getStringExtra("_wx_state");
                resp = auth;
            } else {
                resp = new BaseResp();
            }
            resp.errCode = intent.getIntExtra("_wx_errcode", 0);
            resp.transaction = intent.getStringExtra("_wx_transaction");
            handler.onResp(resp);
            return true;
        }
    }
}
