/*
 * Shows a centered full-screen dialog announcing a newcomer coin gift. It reveals the gift in
 * stages: a 480 ms grow and fade-in of the gold and halo images, then, 200 ms later, a spinning
 * halo together with the message, the count and the confirm button. bindData has to supply coin
 * and giftMsg before the window gains focus, because onWindowFocusChanged reads coin when deciding
 * whether to schedule showAnim. cancelOutside returns false here, and the confirm button wired in
 * initData dismisses the dialog.
 */
package qsbk.app.doll.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import qsbk.app.core.widget.BaseDialog;
import qsbk.app.doll.R;

public class DollNewComerGiftDialog extends BaseDialog {

    private ImageView ivHalo;
    private ImageView ivGold;
    private TextView tvCoin;
    private TextView tvTimes;
    private View btnConfirm;

    /**
     * Shown as the x-count and also deciding whether the reveal runs; with 0 or less, showAnim is
     * never scheduled and both images stay invisible.
     */
    private int coin;
    private String giftMsg;
    private boolean mAnimStarted;

    public DollNewComerGiftDialog(Context context) {
        super(context, R.style.SimpleDialog_Fullscreen);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.live_doll_new_comer_gift_dialog;
    }

    @Override
    protected void initView() {
        ivHalo = $(R.id.iv_halo);
        ivGold = $(R.id.iv_gold);
        tvCoin = $(R.id.tv_coin);
        tvTimes = $(R.id.tv_times);
        btnConfirm = $(R.id.btn_confirm);

        findViewById(R.id.container).startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.dialog_show_anim));
        // Hidden until onAnimationStart, so they don't appear at full size before scaling up from
        // 0.
        ivHalo.setVisibility(View.INVISIBLE);
        ivGold.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void initData() {
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    protected boolean cancelOutside() {
        return false;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    private void showAnim(){
        tvCoin.setText(giftMsg);
        // The count is prefixed with x, so a coin of 50 shows "x50"; giftMsg is used as given, and
        // a null value shows as empty text.
        tvTimes.setText(String.format("x%s", coin));

        ObjectAnimator alpha_gold = ObjectAnimator.ofFloat(ivGold, "alpha", 0f, 1f);
        ObjectAnimator alpha_halo = ObjectAnimator.ofFloat(ivHalo, "alpha", 0f, 1f);
        ObjectAnimator scaleX_gold = ObjectAnimator.ofFloat(ivGold, "scaleX", 0f, 1f);
        ObjectAnimator scaleY_gold = ObjectAnimator.ofFloat(ivGold, "scaleY", 0f, 1f);
        ObjectAnimator scaleX_halo = ObjectAnimator.ofFloat(ivHalo, "scaleX", 0f, 1f);
        ObjectAnimator scaleY_halo = ObjectAnimator.ofFloat(ivHalo, "scaleY", 0f, 1f);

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
                // If mHandler is null, the rotation never starts and tvCoin, tvTimes and
                // btnConfirm are never made visible by this code.
                if(mHandler != null){
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Animation rotateAnim = AnimationUtils.loadAnimation(getContext(), R.anim.doll_sign_halo_rotate);
                            rotateAnim.setInterpolator(new LinearInterpolator());
                            ivHalo.startAnimation(rotateAnim);
                            tvCoin.setVisibility(View.VISIBLE);
                            tvTimes.setVisibility(View.VISIBLE);
                            btnConfirm.setVisibility(View.VISIBLE);
                        }
                    }, 200);
                }
            }
        });

        set.start();
    }

    /**
     * Only stores the values. Call it before the window gains focus, since showAnim reads both
     * values and coin decides whether showAnim runs at all.
     */
    public void bindData(int coin, String giftMsg) {
        this.coin = coin;
        this.giftMsg = giftMsg;
    }

    @Override
    protected float getDimAmount() {
        return 0.5f;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // coin > 0 gates the whole animation. mAnimStarted stops it from being scheduled twice.
        if(hasFocus && coin > 0 && !mAnimStarted && mHandler != null){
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
