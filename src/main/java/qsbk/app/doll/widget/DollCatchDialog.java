/*
 * Runs as a full-screen activity styled as a dialog after a doll is caught. launch packs the
 * doll's name, picture, detail, transform type and video path into the Intent, and initData reads
 * them back, fills the views and plays a chained entrance animation. initView binds the views and
 * fires a share-text request. Its reply lands in mShareRewardText, and in the static
 * DollShareDialog.mShareRedirectUrl when that is still empty. The animation timeline runs in
 * order: the dim background and dialog scale in, the picture pops and settles (optionally flipping
 * to a golden image), then the name fades in, and finally the share button bounces in, with a
 * reward tip shown for five seconds.
 */
package qsbk.app.doll.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.plattysoft.leonids.b.a;
import com.plattysoft.leonids.c;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import qsbk.app.core.net.a_2;
import qsbk.app.core.net.b_2;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.j;
import qsbk.app.core.widget.FrameAnimationView;
import qsbk.app.doll.R;
import qsbk.app.doll.model.DollRound;

public class DollCatchDialog extends BaseActivity {

    private SimpleDraweeView ivDollPic;
    private TextView tvDollName;
    private TextView tvDollDetail;
    private FrameAnimationView dollBgLight;
    private View dialogBg;
    private TextView tvShare;

    private TextView tvTips;

    private String mDollName;
    private String mDollPicture;
    private String mDollDetail;

    private String mVideoPath;

    private TextView tvShareRewardTips;

    private String mShareRewardText;

    private int mTransformType;

    /**
     * The extra keys used here ("name", "detail", "pic", "transformType", "video_path") must stay
     * in step with the keys initData reads.
     */
    public static void launch(Context context, String dollName, String dollPicture, String dollDetail, int transformType, String videoPath) {
        Intent intent = new Intent(context, DollCatchDialog.class);
        intent.putExtra("name", dollName);
        intent.putExtra("detail", dollDetail);
        intent.putExtra("pic", dollPicture);
        intent.putExtra("transformType", transformType);
        intent.putExtra("video_path", videoPath);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.live_doll_catch_dialog;
    }


    @Override
    protected void initView() {
        setUp();
        dialogBg = $(R.id.dialog_bg);
        dollBgLight = $(R.id.doll_bg_light);
        // Frames come from the "doll_bg_light" assets folder and loop, but playback only starts in
        // the enlarge_set listener, once the picture has popped up.
        dollBgLight.setFramesInAssets("doll_bg_light");
        dollBgLight.loop(true);
        ivDollPic = $(R.id.doll_pic);
        tvDollName = $(R.id.doll_name);
        tvDollDetail = $(R.id.doll_detail);
        tvShare = $(R.id.tv_share);
        tvShareRewardTips = $(R.id.share_reward_tips);
        tvTips = $(R.id.tv_tips);

        // Sent early because the reply is only read when the share button's bounce ends. That is
        // about 1.9 s after initData posts its animations, or 2.6 s with the flip. A slower reply
        // leaves mShareRewardText empty, and the reward tip is then never shown.
        requestShareText();
    }

    private void requestShareText() {
        b_2.getInstance().get("https://doll-api.example/v1/doll/sharetext", new a_2() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The round id comes from DollRound's static state, not from this activity's
                // extras.
                params.put("round_id", Long.toString(DollRound.getRoundId()));
                return params;
            }

            @Override
            public void onSuccess(JSONObject response) {
                mShareRewardText = response.optString("share_reward");
                // Only fills the shared redirect URL when it is empty, so a value already stored
                // there is kept.
                if (TextUtils.isEmpty(DollShareDialog.mShareRedirectUrl)) {
                    DollShareDialog.mShareRedirectUrl = response.optString("share_redirect_url");
                }
            }
        });
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        // With no Intent there is nothing to show, so the activity closes; the return skips every
        // view setup below.
        if (intent == null) {
            finish();
            return;
        }
        mDollDetail = intent.getStringExtra("detail");
        mDollName = intent.getStringExtra("name");
        mDollPicture = intent.getStringExtra("pic");
        mVideoPath = intent.getStringExtra("video_path");
        // A missing extra defaults to 0, which plays the plain pop-and-settle without the golden
        // flip.
        mTransformType = intent.getIntExtra("transformType", 0);

        qsbk.app.doll.b_2.loadImage(ivDollPic, mDollPicture, false);
        tvDollName.setText(mDollName);
        tvDollDetail.setText(mDollDetail);

        tvShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DollShareDialog.launch(getActivity(), mDollName);
            }
        });

        // The dialog starts at scale 0, so it stays hidden until dialog_in runs from the 320 ms
        // post at the end of this method.
        final ObjectAnimator dialog_scaleX = ObjectAnimator.ofFloat(dialogBg, View.SCALE_X, 0, 1);
        final ObjectAnimator dialog_scaleY = ObjectAnimator.ofFloat(dialogBg, View.SCALE_Y, 0, 1);
        final AnimatorSet dialog_in = new AnimatorSet();
        dialog_in.playTogether(dialog_scaleX, dialog_scaleY);
        dialog_in.setInterpolator(new DecelerateInterpolator());
        dialog_in.setDuration(320);

        final ObjectAnimator enlarge_x = ObjectAnimator.ofFloat(ivDollPic, View.SCALE_X, 0, 1.6f);
        final ObjectAnimator enlarge_y = ObjectAnimator.ofFloat(ivDollPic, View.SCALE_Y, 0, 1.6f);
        final AnimatorSet enlarge_set = new AnimatorSet();
        enlarge_set.setInterpolator(new DecelerateInterpolator());
        enlarge_set.playTogether(enlarge_x, enlarge_y);
        enlarge_set.setDuration(360);

        final ObjectAnimator restore_x = ObjectAnimator.ofFloat(ivDollPic, View.SCALE_X, 1.6f, 1f);
        final ObjectAnimator restore_y = ObjectAnimator.ofFloat(ivDollPic, View.SCALE_Y, 1.6f, 1f);
        final AnimatorSet restore_set = new AnimatorSet();
        restore_set.setInterpolator(new AccelerateInterpolator(4));
        restore_set.playTogether(restore_x, restore_y);
        restore_set.setDuration(520);

        // The flip turns the picture edge-on (0 to 90 degrees) and back (-90 to 0). The image is
        // swapped in rotateOut's end listener, while the picture is edge-on and invisible.
        // setDuration on an AnimatorSet applies to each child, so each half takes 320 ms, 640 ms
        // in all.
        final ObjectAnimator rotateOut = ObjectAnimator.ofFloat(ivDollPic, View.ROTATION_Y, 0, 90);
        final ObjectAnimator rotateIn = ObjectAnimator.ofFloat(ivDollPic, View.ROTATION_Y, -90, 0);
        rotateOut.setInterpolator(new AccelerateInterpolator());
        rotateIn.setInterpolator(new DecelerateInterpolator());
        final AnimatorSet rotateSet = new AnimatorSet();
        rotateSet.playSequentially(rotateOut, rotateIn);
        rotateSet.setDuration(320);
        rotateOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ivDollPic.setImageURI(qsbk.app.doll.b_2.getResPath(R.drawable.doll_catch_golden));
            }
        });
        if (mTransformType == 1) {
            // Only the flip rotates around Y, so only it needs the camera pushed back. Scaling by
            // density keeps the perspective similar across screens instead of looking stretched up
            // close.
            float distance = 15000 * ivDollPic.getContext().getResources().getDisplayMetrics().density;
            ivDollPic.setCameraDistance(distance);
        }

        final ObjectAnimator tvNameAlphaAnim = ObjectAnimator.ofFloat(tvDollName, View.ALPHA, 0f, 1f);
        final ObjectAnimator tvDollDetailAlphaAnim = ObjectAnimator.ofFloat(tvDollDetail, View.ALPHA, 0f, 1f);
        tvNameAlphaAnim.setDuration(280);
        tvDollDetailAlphaAnim.setDuration(280);

        final ObjectAnimator share_scaleX_up = ObjectAnimator.ofFloat(tvShare, View.SCALE_X, 0, 1.15f);
        final ObjectAnimator share_scaleY_up = ObjectAnimator.ofFloat(tvShare, View.SCALE_Y, 0, 1.15f);
        final AnimatorSet share_enlarge_set = new AnimatorSet();
        share_enlarge_set.playTogether(share_scaleX_up, share_scaleY_up);
        share_enlarge_set.setDuration(160);

        final ObjectAnimator share_scaleX_down = ObjectAnimator.ofFloat(tvShare, View.SCALE_X, 1.15f, 1f);
        final ObjectAnimator share_scaleY_down = ObjectAnimator.ofFloat(tvShare, View.SCALE_Y, 1.15f, 1f);
        final AnimatorSet share_restore_set = new AnimatorSet();
        share_restore_set.playTogether(share_scaleX_down, share_scaleY_down);
        share_restore_set.setDuration(80);

        final AnimatorSet share_show_anim_set = new AnimatorSet();
        share_show_anim_set.playSequentially(share_enlarge_set, share_restore_set);
        share_show_anim_set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The tip appears only if the share-text reply has arrived by now, and it is
                // hidden again 5000 ms later.
                if (!TextUtils.isEmpty(mShareRewardText)) {
                    tvShareRewardTips.setVisibility(View.VISIBLE);
                    tvShareRewardTips.setText(mShareRewardText);

                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tvShareRewardTips.setVisibility(View.GONE);
                        }
                    }, 5000);
                }
            }
        });
        // The name fade ends 280 ms after animSet ends, and that triggers the share bounce (160 ms
        // up to 1.15x, then 80 ms back to 1x).
        tvNameAlphaAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                share_show_anim_set.start();
                tvShare.setVisibility(View.VISIBLE);
                findViewById(R.id.iv_up).setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The video hint shows only on Lollipop and later, and only if the file exists
                    // either at the given path or with "origin_" removed from it.
                    if (!TextUtils.isEmpty(mVideoPath) && (j.isFileExist(mVideoPath) || j.isFileExist(mVideoPath.replace("origin_", "")))) {
                        tvTips.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // The picture timeline is 360 ms up to 1.6x, then 520 ms back to 1x, then the 640 ms flip
        // when the transform type is 1. The name and detail fade in only after the whole chain
        // ends.
        final AnimatorSet animSet = new AnimatorSet();
        if (mTransformType == 1) {
            animSet.playSequentially(enlarge_set, restore_set, rotateSet);
        } else {
            animSet.playSequentially(enlarge_set, restore_set);
        }
        animSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                tvNameAlphaAnim.start();
                tvDollDetailAlphaAnim.start();

                tvDollName.setVisibility(View.VISIBLE);
                tvDollDetail.setVisibility(View.VISIBLE);
            }
        });

        // Fires after the 360 ms pop, not after the whole chain. After a further 200 ms it starts
        // the light frames, fades them in over 360 ms and emits three star bursts from dialogBg,
        // with angle ranges 135 to 225, 315 to 360 and 0 to 45 degrees.
        enlarge_set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dollBgLight.play();
                        ObjectAnimator dollBgLightAnimator = ObjectAnimator.ofFloat(dollBgLight, View.ALPHA, 0f, 1f);
                        dollBgLightAnimator.setDuration(360);
                        dollBgLightAnimator.start();
                        new c(getActivity(), 9, R.drawable.live_doll_catch_dialog_star, 1500)
                                .setSpeedModuleAndAngleRange(0.09f, 0.1f, 135, 225)
                                .addModifier(new a(0, 255, 800, 1300))
                                .emit(dialogBg, 6);

                        new c(getActivity(), 4, R.drawable.live_doll_catch_dialog_star, 1500)
                                .setSpeedModuleAndAngleRange(0.09f, 0.1f, 315, 360)
                                .addModifier(new a(0, 255, 800, 1300))
                                .emit(dialogBg, 3);

                        new c(getActivity(), 5, R.drawable.live_doll_catch_dialog_star, 1500)
                                .setSpeedModuleAndAngleRange(0.09f, 0.1f, 0, 45)
                                .addModifier(new a(0, 255, 800, 1300))
                                .emit(dialogBg, 3);
                    }
                }, 200L);
            }
        });

        // At 320 ms the root darkens and the dialog scales in over 320 ms. The picture's start at
        // 540 ms falls just before that scale-in finishes.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.root_bg).setBackgroundResource(R.color.black_70_percent_transparent);
                dialogBg.setVisibility(View.VISIBLE);
                dialog_in.start();
            }
        }, 320);

        // The picture stays hidden until here, so its 0-to-1.6x pop is the first time it is seen.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                ivDollPic.setVisibility(View.VISIBLE);
                animSet.start();
            }
        }, 540);
    }

    @Override
    protected boolean isNeedImmersiveStatusBar() {
        return true;
    }

    @Override
    protected int getImmersiveStatusBarColor() {
        return R.color.transparent;
    }

    @Override
    public void finish() {
        super.finish();
        // Applies to every close, whether by back press or by an explicit finish call, so the
        // dialog always fades out.
        overridePendingTransition(R.anim.trans_fade_in, R.anim.trans_fade_out);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // dollBgLight is only assigned in initView; the null check covers a teardown before the
        // view was bound.
        if (dollBgLight != null) {
            dollBgLight.release();
        }
    }
}
