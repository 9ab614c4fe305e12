/*
 * Runs as an activity that offers share targets for a caught doll and asks for a reward after a
 * successful share. launch passes the doll name as the "name" extra. initData seeds the title,
 * text, picture and redirect URL from DollCatchView's static fields, then requestShareText
 * overwrites them from its onSuccess data, calling getShareThumbBitmapIfNull after each step. The
 * four share buttons call the inherited share methods, and onShareSuccess then calls
 * getShareReward.
 */
package qsbk.app.doll.widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import qsbk.app.core.net.a_2;
import qsbk.app.core.net.b_2;
import qsbk.app.core.utils.ac;
import qsbk.app.doll.R;
import qsbk.app.doll.model.DollRound;
import qsbk.app.doll.share.BaseShareActivity;

public class DollShareDialog extends BaseShareActivity implements View.OnClickListener {
    public static void launch(Context context, String dollName) {
        Intent intent = new Intent(context, DollShareDialog.class);
        intent.putExtra("name", dollName);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.doll_share_dialog;
    }

    @Override
    protected void initView() {
        setUp();

        findViewById(R.id.share_wechat).setOnClickListener(this);
        findViewById(R.id.share_wechat_timeline).setOnClickListener(this);
        findViewById(R.id.share_qq).setOnClickListener(this);
        findViewById(R.id.share_qzone).setOnClickListener(this);
        findViewById(R.id.share_cancel).setOnClickListener(this);
    }

    /**
     * Replaces every "$" in the share title; it is read only from the "name" extra.
     */
    String mDollName;
    private String mShareText;
    private String mShareTitle;
    /**
     * Set on the first retry and never cleared, so each activity instance retries the reward
     * request at most once.
     */
    private boolean hadRetry = false;

    @Override
    protected void initData() {
        super.initData();
        mFrom = "catch";
        Intent intent = getIntent();
        // With no intent there is no doll name, so the activity finishes before any request is
        // made.
        if (intent == null) {
            finish();
            return;
        }

        mDollName = intent.getStringExtra("name");
        mShareTitle = DollCatchView.mShareTitle;
        mShareText = DollCatchView.mShareText;
        mSharePicUrl = DollCatchView.mSharePicUrl;
        // Only an empty redirect URL is filled in. Because mShareRedirectUrl is static, a value
        // left by an earlier instance stays, and neither DollCatchView nor the sharetext data
        // replaces it.
        if(TextUtils.isEmpty(mShareRedirectUrl))
            mShareRedirectUrl = DollCatchView.mShareRedirectUrl;
        getShareThumbBitmapIfNull();
        requestShareText();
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
            case R.id.share_cancel:
                finish();
                break;
        }
    }

    private void requestShareText(){
        b_2.getInstance().get("https://api.example/v1/doll/sharetext", new a_2(){
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("round_id", Long.toString(DollRound.getRoundId()));
                return params;
            }

            @Override
            public void onSuccess(JSONObject data) {
                // optString returns "" for a missing key, so data without share_title blanks the
                // title and getShareTitle falls back to app_name.
                mShareTitle = data.optString("share_title");
                mShareText = data.optString("share_text");
                mSharePicUrl = data.optString("share_pic_url");
                if(TextUtils.isEmpty(mShareRedirectUrl))
                    mShareRedirectUrl = data.optString("share_redirect_url");

                getShareThumbBitmapIfNull();
            }
        });
    }

    @Override
    protected String getShareTitle(){
        return !TextUtils.isEmpty(mShareTitle) ? mShareTitle.replace("$", mDollName) : getString(R.string.app_name);
    }

    @Override
    protected String getShareCaption() {
        return mShareText;
    }

    @Override
    protected String getShareUrl(String share_type){
        return mShareRedirectUrl;
    }

    @Override
    protected String getShareText(String share_type){
        // Every channel gets the title as its text, since share_type is ignored here as well as in
        // getShareUrl.
        return getShareTitle();
    }

    @Override
    protected void onShareSuccess() {
        super.onShareSuccess();
        getShareReward();
    }

    private void getShareReward(){
        b_2.getInstance().post("https://api.example/v1/doll/share/reward", new a_2(){
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("round_id", Long.toString(DollRound.getRoundId()));
                // share_chn carries the inherited mShareType, and round_id comes from
                // DollRound.getRoundId().
                params.put("share_chn", mShareType);
                return params;
            }

            @Override
            public void onSuccess(JSONObject data) {
                String tip = data.optString("tip");
                if (!TextUtils.isEmpty(tip)) {
                    // Only a non-empty tip is passed to ac.Long; an absent tip does nothing.
                    ac.Long(tip);
                }
            }

            @Override
            public void onFailed(int errorCode, String errorMsg){
                // retry once, except for error codes -3200..-3202
                if(!hadRetry && ! (errorCode == -3202 || errorCode == -3201 || errorCode == -3200)){
                    hadRetry = true;
                    // Calls getShareReward again after 2000 ms, which builds a new a_2 callback;
                    // since hadRetry stays true, a second failure ends the attempts.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getShareReward();
                        }
                    }, 2000);
                }
            }
        }, "share_reward", true);
    }

    /**
     * Static, so it is shared by every instance, and it is written only while empty, first from
     * DollCatchView and then from the share_redirect_url in the sharetext data.
     */
    public static String mShareRedirectUrl;
}
