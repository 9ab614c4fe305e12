/*
 * Subclasses supply the link, title, caption and copy text, and this class sends them to WeChat
 * chat or timeline, QQ, Qzone or the clipboard. initData registers a receiver for WeChat results
 * on the doll_share action and onDestroy unregisters it, while QQ and Qzone results reach
 * mQQorQzoneShareUiListener through onActivityResult. Each share action stores its channel in
 * mShareType and logs a click event, and onShareSuccess logs a success event for the same channel.
 * The thumbnail in thumbBitmap is fetched through Fresco from mSharePicUrl, or from mShareImageUrl
 * for invites, and is reused until it is recycled.
 */
package qsbk.app.doll.share;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.qiushibaike.statsdk.i;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.model.Share;
import qsbk.app.core.model.User;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.ac;
import qsbk.app.core.utils.b_2;
import qsbk.app.doll.R;

public abstract class BaseShareActivity extends BaseActivity {

    /**
     * Action name of the broadcast that carries WeChat share results to mWechatReceiver.
     */
    public static final String WX_STATE = "doll_share";
    protected Share mShare;
    protected CommonVideo mVideo;
    protected String mSharePicUrl;
    protected String mShareImageUrl;
    private IWXAPI mWechat;

    /**
     * Channel of the last share attempt, such as wx, wxtl, qq, qzone or copy; it is sent with each
     * statistics event.
     */
    protected String mShareType;

    public static final String CATCH = "catch";
    public static final String INVITE = "invite";
    public static final String LIVE = "live";
    public static final String WEB = "web";
    private Tencent mTencent;

    protected String mFrom;

    /**
     * WeChat thumbnail, or the shared image itself for invites; a null or recycled bitmap must be
     * fetched again.
     */
    protected Bitmap thumbBitmap;

    /**
     * Receives the result of a WeChat share.
     */
    private BroadcastReceiver mWechatReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only success and cancel are acted on; a missing extra or any other value is ignored
            // without feedback.
            String result = intent.getStringExtra("share_result");
            if (result != null) {
                if (result.equals("success")) {
                    onShareSuccess();
                } else if (result.equals("cancel")) {
                    ac.Short(R.string.share_cancel);
                }
            }
        }

    };

    @Override
    protected void initData() {
        registerReceiver(mWechatReceiver, new IntentFilter(WX_STATE));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Refetches the thumbnail if it is null or was recycled while the activity was in the
        // background.
        getShareThumbBitmapIfNull();
    }

    protected void getShareThumbBitmapIfNull() {
        getShareThumbBitmapIfNull(null);
    }

    /**
     * An empty URL shows a failure toast only when a runnable is given, that is when a share is
     * waiting on the image, so the background call from onRestart stays silent. The result is
     * delivered on the thread that completes the Fresco request. A failed fetch does nothing, so
     * runnable is not run in that case.
     */
    protected void getShareThumbBitmapIfNull(final Runnable runnable) {
        String sharePicUrl = mSharePicUrl;
        if (INVITE.equals(mFrom)) {
            sharePicUrl = mShareImageUrl;
        }
        if (TextUtils.isEmpty(sharePicUrl)) {
            if (runnable != null) {
                ac.Short("获取分享图片失败");
            }
        } else {
            if (thumbBitmap == null || thumbBitmap.isRecycled()) {
                ImageRequest imageRequest = ImageRequest.fromUri(sharePicUrl);
                DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, getActivity());
                dataSource.subscribe(new BaseBitmapDataSubscriber() {
                    @Override
                    protected void onNewResultImpl(Bitmap bitmap) {
                        thumbBitmap = bitmap;
                        if (runnable != null) {
                            runnable.run();
                        }
                    }

                    @Override
                    protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {

                    }
                }, CallerThreadExecutor.getInstance());

                // Except for invites, the launcher icon serves as a placeholder while the fetch is
                // still pending, and a later result overwrites it. Invites share the image itself,
                // so they get no placeholder.
                if (thumbBitmap == null && !INVITE.equals(mFrom)) {
                    thumbBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_launcher);
                }
            }
        }
    }


    /**
     * A copy has no later success callback, so only a click event is logged before the screen
     * closes.
     */
    protected void shareToCopy() {
        String contentToCopy = getShareText("copy");
        ClipData clip = ClipData.newPlainText("data", contentToCopy);
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(clip);
        ac.Short(R.string.share_copy_success);

        toSetShareType("copy");

        finish();
    }

    protected void shareToQQ() {
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", getShareTitle());
        params.putString("summary", getShareCaption());
        params.putString("imageUrl", getSharePicUrl());
        params.putString("targetUrl", getShareUrl("qq"));
        params.putString("appName", getString(R.string.app_name));
        // A new Tencent instance is created for each share and kept in mTencent.
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
        mTencent.shareToQQ(this, params, mQQorQzoneShareUiListener);

        toSetShareType("qq");
    }

    public void shareToQzone() {
        final Bundle params = new Bundle();
        ArrayList<String> arrayList = new ArrayList<>();
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
        // Qzone takes a list of image URLs; with no picture URL the list is sent empty.
        String sharePicUrl = getSharePicUrl();
        if (!TextUtils.isEmpty(sharePicUrl)) {
            arrayList.add(sharePicUrl);
        }

        params.putInt("req_type", 1);
        params.putString("title", getShareTitle());
        params.putString("summary", getShareCaption());
        params.putStringArrayList("imageUrl", arrayList);
        params.putString("targetUrl", getShareUrl("qzone"));
        params.putString("appName", getString(R.string.app_name));
        mTencent.shareToQzone(this, params, mQQorQzoneShareUiListener);

        toSetShareType("qzone");
    }

    /**
     * Overriding this changes the picture sent to QQ and Qzone.
     */
    protected String getSharePicUrl() {
        return mSharePicUrl;
    }

    private IUiListener mQQorQzoneShareUiListener = new IUiListener() {
        @Override
        public void onCancel() {
            ac.Short(R.string.share_cancel);
        }

        @Override
        public void onComplete(Object arg0) {
            onShareSuccess();
        }

        @Override
        public void onError(UiError arg0) {
            ac.Short("分享失败");
        }
    };

    protected void shareToWechat() {
        wechatShare(SendMessageToWX.Req.WXSceneSession);
        toSetShareType("wx");
    }

    protected void shareToWechatTimeline() {
        wechatShare(SendMessageToWX.Req.WXSceneTimeline);
        toSetShareType("wxtl");
    }

    /**
     * @param shareMedia 0为微信好友，1为微信朋友圈
     */
    private void wechatShare(final int shareMedia) {
        // Without a usable thumbnail, the method fetches one and calls itself again from the
        // callback, so the request is sent only once a bitmap exists. Invites send the bitmap as
        // an image. Other sources send a web page whose link is tagged wxtl or wx by scene, with a
        // 120-pixel square thumbnail, or the full bitmap if no square can be made.
        if (thumbBitmap == null || thumbBitmap.isRecycled()) {
            getShareThumbBitmapIfNull(new Runnable() {
                @Override
                public void run() {
                    wechatShare(shareMedia);

                }
            });
        } else {
            mWechat = WXAPIFactory.createWXAPI(getActivity(), b.c.APP_ID);
            mWechat.registerApp(b.c.APP_ID);
            // Without WeChat installed only a toast is shown, but the caller still sets
            // mShareType, so a click is logged.
            if (!mWechat.isWXAppInstalled()) {
                ac.Short(R.string.login_wechat_not_installed);
            } else {
                WXMediaMessage.IMediaObject mediaObject;
                if (INVITE.equals(mFrom)) {
                    mediaObject = new WXImageObject(thumbBitmap);
                } else {
                    mediaObject = new WXWebpageObject();
                    ((WXWebpageObject) mediaObject).webpageUrl = getShareUrl(shareMedia == SendMessageToWX.Req.WXSceneTimeline ?
                            "wxtl" : "wx");
                }
                final WXMediaMessage wxMessage = new WXMediaMessage(mediaObject);
                wxMessage.title = getShareTitle();
                wxMessage.description = getShareCaption();
                if (!INVITE.equals(mFrom)) {
                    Bitmap compatBitmap = createThumbBitmap(120);
                    wxMessage.setThumbImage(compatBitmap == null ? thumbBitmap : compatBitmap);
                }

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // The current time serves as this request's transaction id.
                req.transaction = String.valueOf(System.currentTimeMillis());
                req.message = wxMessage;
                req.scene = shareMedia == 0 ? SendMessageToWX.Req.WXSceneSession
                        : SendMessageToWX.Req.WXSceneTimeline;

                mWechat.sendReq(req);
            }
        }
    }

    /**
     * Crops the centred square and scales it to newWidth on each side. For a 300×500 bitmap the
     * offset is (500-300)/2 = 100, so rows 100 to 399 are kept and scaled to 120×120. Returns null
     * when thumbBitmap is null or recycled.
     */
    private Bitmap createThumbBitmap(int newWidth) {
        Bitmap compatBmp = null;
        if (thumbBitmap != null && !thumbBitmap.isRecycled()) {
            int bmpWidth = thumbBitmap.getWidth();
            int bmpHeight = thumbBitmap.getHeight();

            // crop the centre square, then scale it down
            Bitmap sqBmp;
            if (bmpHeight > bmpWidth) {
                int bmpYOffset = (bmpHeight - bmpWidth) / 2;
                sqBmp = Bitmap.createBitmap(thumbBitmap, 0, bmpYOffset, bmpWidth, bmpWidth);
            } else {
                int bmpXOffset = (bmpWidth - bmpHeight) / 2;
                sqBmp = Bitmap.createBitmap(thumbBitmap, bmpXOffset, 0, bmpHeight, bmpHeight);
            }
            compatBmp = Bitmap.createScaledBitmap(sqBmp, newWidth, newWidth, false);
        }
        return compatBmp;
    }

    protected abstract String getShareUrl(String from);

    protected abstract String getShareCaption();

    protected abstract String getShareTitle();

    protected abstract String getShareText(String from);

    /**
     * Called as each share starts, so the click event carries the channel just chosen.
     */
    protected void toSetShareType(String shareType) {
        mShareType = shareType;

        toStatShare("click");
    }

    protected void onShareSuccess() {
        toStatShare("success");
        ac.Short(R.string.share_success);
    }

    /**
     * A missing user is replaced by an empty User, so the last field, the origin and origin id
     * joined by an underscore, can still be built.
     */
    protected void toStatShare(String result) {
        User user = b_2.getInstance().getUserInfoProvider().getUser();
        if (user == null) {
            user = new User();
        }
        i.onEvent(this,
                getShareStatEventId(),
                getShareLabel(),
                mShareType,
                result,
                user.getOrigin() + "_" + user.getOriginId());
    }

    /**
     * Only web shares are labelled, with the shared URL; other sources send an empty label.
     */
    protected String getShareLabel() {
        String label = "";
        if (WEB.equals(mFrom)) {
            label = mShare.url;
        }
        return label;
    }

    /**
     * Chooses the event id from mFrom: share_web, share_invite, share_catch, or share for any
     * other value, including null.
     */
    protected String getShareStatEventId() {
        String statEventId = "share";
        if (WEB.equals(mFrom)) {
            statEventId = "share_web";
        } else if (INVITE.equals(mFrom)) {
            statEventId = "share_invite";
        } else if (CATCH.equals(mFrom)) {
            statEventId = "share_catch";
        }
        return statEventId;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Lets the Tencent SDK pass the QQ or Qzone result to the listener.
        Tencent.onActivityResultData(requestCode, resultCode, data, mQQorQzoneShareUiListener);// 腾讯需要
    }

    @Override
    protected void onDestroy() {
        // Any error from unregistering is printed, so super.onDestroy still runs.
        try {
            unregisterReceiver(mWechatReceiver);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
