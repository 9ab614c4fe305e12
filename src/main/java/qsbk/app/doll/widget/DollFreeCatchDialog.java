/*
 * Shows a centered full-screen dialog that, once its window first gains focus, animates a gold
 * image and a halo into view and then spins the halo and reveals the free-catch message. initView
 * hides both images and plays the container's entry animation. onWindowFocusChanged schedules
 * showAnim a single time, 100 ms later, guarded by mAnimStarted. showAnim runs a 480 ms grow and
 * fade-in, and 200 ms after it ends it starts the halo rotation and makes tvCoin visible; dismiss
 * stops the view animations this sequence leaves on the images.
 */
package qsbk.app.doll.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import qsbk.app.core.utils.f;
import qsbk.app.core.widget.BaseDialog;
import qsbk.app.doll.R;

public class DollFreeCatchDialog extends BaseDialog {
    private ImageView ivHalo;
    private ImageView ivGold;
    private TextView tvCoin;
    /**
     * Set on the first focused-window event, so later focus changes, such as coming back from
     * another window, don't schedule the animation again.
     */
    private boolean mAnimStarted;

    public DollFreeCatchDialog(Context context) {
        super(context, R.style.SimpleDialog_Fullscreen);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.live_doll_free_catch_dialog;
    }

    @Override
    protected void initView() {
        ivHalo = $(R.id.iv_halo);
        ivGold = $(R.id.iv_gold);
        tvCoin = $(R.id.tv_coin);

        findViewById(R.id.container).startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.dialog_show_anim));
        // Tapping the outer full-screen container closes the dialog; content_container is made
        // clickable below, so taps on the content are consumed there and never reach this
        // listener.
        findViewById(R.id.container).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.content_container).setClickable(true);
        // INVISIBLE rather than GONE, so the layout keeps their space; onAnimationStart makes them
        // visible at the moment their alpha and scale start from 0, so they never flash at full
        // size.
        ivHalo.setVisibility(View.INVISIBLE);
        ivGold.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    protected boolean cancelOutside() {
        return true;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Stops the halo rotation started in showAnim, along with any other view animation still
        // set on the two images.
        ivGold.clearAnimation();
        ivHalo.clearAnimation();
    }

    private void showAnim(){
        String freeCatch = "新手前3次免费抓，免费抓期间抓中不发货随机兑换成200~1500金币。免费次数使用完毕全场价格恢复原价，抓中后可自行选择发货或兑换。";
        // The value from f.instance().getFreeCatch() replaces the built-in default text only when
        // it is non-empty; null or "" keeps the default.
        if (!TextUtils.isEmpty(f.instance().getFreeCatch()))
            freeCatch = f.instance().getFreeCatch();

        tvCoin.setText(freeCatch);

        ObjectAnimator alpha_gold = ObjectAnimator.ofFloat(ivGold, "alpha", 0f, 1f);
        ObjectAnimator alpha_halo = ObjectAnimator.ofFloat(ivHalo, "alpha", 0f, 1f);
        ObjectAnimator scaleX_gold = ObjectAnimator.ofFloat(ivGold, "scaleX", 0f, 1f);
        ObjectAnimator scaleY_gold = ObjectAnimator.ofFloat(ivGold, "scaleY", 0f, 1f);
        ObjectAnimator scaleX_halo = ObjectAnimator.ofFloat(ivHalo, "scaleX", 0f, 1f);
        ObjectAnimator scaleY_halo = ObjectAnimator.ofFloat(ivHalo, "scaleY", 0f, 1f);

        // All six property animators run together over 480 ms, so both images grow from scale 0 to
        // 1 while fading in from alpha 0 to 1.
        AnimatorSet set = new AnimatorSet();
        set.playTogether(alpha_gold, alpha_halo, scaleX_gold, scaleY_gold, scaleX_halo, scaleY_halo);
        set.setDuration(480);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                ivHalo.setVisibility(View.VISIBLE);
                ivGold.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // If mHandler is null, the follow-up is skipped. Otherwise, 200 ms after the grow
                // ends (about 780 ms after focus), the halo rotates at constant speed and the
                // message appears.
                if(mHandler != null){
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Animation rotateAnim = AnimationUtils.loadAnimation(getContext(), R.anim.doll_sign_halo_rotate);
                            rotateAnim.setInterpolator(new LinearInterpolator());
                            ivHalo.startAnimation(rotateAnim);
                            tvCoin.setVisibility(View.VISIBLE);
                        }
                    }, 200);
                }
            }
        });

        set.start();
    }

    @Override
    protected float getDimAmount() {
        return 0.5f;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus && !mAnimStarted && mHandler != null){
            mAnimStarted = true;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showAnim();
                }
            }, 100);
        }
    }
}
