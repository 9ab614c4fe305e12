/*
 * Share sheet for a video's share data. initData reads the CommonVideo and its source from the
 * intent, closes at once when there is nothing to share, and starts loading the thumbnail. Each
 * button then calls the matching share method of BaseShareActivity. The text builders below turn
 * the Share fields into the title, caption, tagged link and copy text that those methods send,
 * falling back to the app name when a field is empty.
 */
package qsbk.app.doll.share;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import qsbk.app.core.model.CommonVideo;
import qsbk.app.doll.R;

public class ShareActivity extends BaseShareActivity implements View.OnClickListener {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_share;
    }

    @Override
    protected void initView() {
        setUp();

        findViewById(R.id.share_wechat).setOnClickListener(this);
        findViewById(R.id.share_wechat_timeline).setOnClickListener(this);
        findViewById(R.id.share_qq).setOnClickListener(this);
        findViewById(R.id.share_qzone).setOnClickListener(this);
        findViewById(R.id.share_copy).setOnClickListener(this);

        findViewById(R.id.share_cancel).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // The parent's initData runs first so the WeChat result receiver is registered.
        super.initData();
        Intent intent = getIntent();
        if (intent != null) {
            mVideo = (CommonVideo) intent.getSerializableExtra("video");
            mFrom = intent.getStringExtra("from");
        }
        if (mVideo == null || mVideo.share == null) {
            finish();
        } else {
            mShare = mVideo.share;
            // Live shares use the video thumbnail as the picture; all other sources use the
            // share's own image.
            mSharePicUrl = LIVE.equals(mFrom) ?
                    mVideo.thumbnail_url : mShare.imageUrl;
            getShareThumbBitmapIfNull();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_wechat:
                shareToWechat();
                break;

            case R.id.share_wechat_timeline:
                shareToWechatTimeline();
                break;

            case R.id.share_qq:
                shareToQQ();
                break;

            case R.id.share_qzone:
                shareToQzone();
                break;

            case R.id.share_copy:
                shareToCopy();
                break;

            case R.id.share_cancel:
                finish();
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish, so every close, including after a copy or with missing share
        // data, slides down.
        overridePendingTransition(R.anim.roll_down, R.anim.still_when_down);
    }


    /**
     * 是否需要使用沉浸式状态栏
     */
    @Override
    protected boolean isNeedImmersiveStatusBar() {
        return true;
    }
    /**
     * 设置沉浸式状态栏的颜色（手机不支持时，使用状态栏颜色）
     */
    @Override
    protected int getImmersiveStatusBarColor() {
        return R.color.transparent;
    }


    @Override
    protected String getShareTitle() {
        String title;
        if (WEB.equals(mFrom)) {
            title = mShare != null && !TextUtils.isEmpty(mShare.caption) ? mShare.caption : getString(R.string.app_name);
        } else {
            title = mShare != null && !TextUtils.isEmpty(mShare.title) ? mShare.title : getString(R.string.app_name);
        }
        return title;
    }

    @Override
    protected String getShareCaption() {
        String caption;
        if (WEB.equals(mFrom)) {
            // Web shares use wb_info as the caption, which may be empty, and take their title from
            // caption instead.
            caption = getShareWbInfo();
        } else {
            caption = mShare != null && !TextUtils.isEmpty(mShare.caption) ? mShare.caption : getString(R.string.app_name);
        }
        return caption;
    }

    protected String getShareWbInfo() {
        String wbInfo = "";
        if (mShare != null && !TextUtils.isEmpty(mShare.wb_info)) {
            wbInfo = mShare.wb_info;
        }
        return wbInfo;
    }

    @Override
    protected String getShareUrl(String from) {
        String url = "";
        if (mShare != null && !TextUtils.isEmpty(mShare.url)) {
            url = mShare.url;
            if (url.indexOf("?") > 0) {
                url = url + "&";
            } else {
                url = url + "?";
            }
            url = url + "from=" + from;
        }
        return url;
    }

    @Override
    protected String getShareText(String from) {
        String shareText = "";
        if (mShare != null) {

            shareText = getShareUrl(from);
            // With a caption the text is caption【wb_info：link】, and an empty wb_info is first set
            // to a default label in mShare itself. Without a caption but with wb_info it is
            // wb_info：link, and with neither it is just the link.
            if (!TextUtils.isEmpty(mShare.caption)) {
                if (TextUtils.isEmpty(mShare.wb_info)) {
                    mShare.wb_info = "传送门";
                }
                shareText = mShare.caption + "【" + mShare.wb_info + "：" + shareText + "】";
            } else if (!TextUtils.isEmpty(mShare.wb_info)) {
                shareText = mShare.wb_info + "：" + shareText;
            }
        }
        return shareText;
    }

}
