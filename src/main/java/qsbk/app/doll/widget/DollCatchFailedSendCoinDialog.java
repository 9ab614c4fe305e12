/*
 * Centered dialog for a "send coin after failed catches" item: it shows the accumulated count, a
 * tip text and the remaining time. When the item is active with a positive countdown, the progress
 * row is shown and the action button stays hidden until a CountDownTimer runs out. Otherwise the
 * button shows at once. Pressing the button dismisses the dialog and opens payment with request
 * code 0x67. dismiss stops the timer.
 */
package qsbk.app.doll.widget;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import qsbk.app.core.utils.b_2;
import qsbk.app.core.widget.BaseDialog;
import qsbk.app.doll.R;
import qsbk.app.doll.model.c;

public class DollCatchFailedSendCoinDialog extends BaseDialog {

    private View container;
    private Context mContext;
    private c mItem;
    private TextView tvCount;
    private TextView tvTime;
    private View btnActive;
    private CountDownTimer mTimer;

    public DollCatchFailedSendCoinDialog(Context context, c item) {
        super(context, R.style.SimpleDialog_Fullscreen);
        this.mContext = context;
        this.mItem = item;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.live_doll_catch_failed_send_coin_dialog;
    }

    @Override
    protected int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    protected void initView() {
        tvCount = $(R.id.tv_count);
        tvTime = $(R.id.tv_time);
        btnActive = $(R.id.btn_active);
        btnActive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // instanceof is already false for null. toPay needs an Activity, so with any other
                // Context the dialog just closes.
                if (mContext != null && mContext instanceof Activity){
                    b_2.getInstance().getUserInfoProvider().toPay((Activity)mContext, 0x67);
                }
            }
        });
        container = findViewById(R.id.container);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.dialog_show_anim);
        container.startAnimation(animation);
        // Tapping the full-screen container dismisses the dialog. Making content_container
        // clickable makes taps on the content itself consume the event instead of reaching that
        // listener.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.content_container).setClickable(true);
    }

    @Override
    protected void initData() {
        // The countdown is in seconds and multiplied by 1000 for the timer. Ticks come every 500
        // ms and the division truncates, so 59999 ms shows as 59 seconds.
        long countDown = mItem.getCountDown();
        if (countDown > 0) {
            mTimer = new CountDownTimer(countDown * 1000, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                    long time = millisUntilFinished / 1000;
                    tvTime.setText(getTimeFormat(time));
                }

                @Override
                public void onFinish() {
                    tvTime.setText(getTimeFormat(0));
                    // The button is revealed when time runs out. The timer also starts for an
                    // inactive item, where the button is already visible.
                    btnActive.setVisibility(View.VISIBLE);
                }
            };
            mTimer.start();
        }

        tvCount.setText(String.format("累计次数: %s/%s", mItem.progress, mItem.all));
        // Sets the starting text right away, since the timer's first tick only updates it
        // afterwards.
        tvTime.setText(getTimeFormat(countDown));
        TextView tvDesc = (TextView) findViewById(R.id.tv_desc);
        tvDesc.setText(mItem.tips);

        // Both visibilities use the same condition inverted: progress row shown and button hidden
        // only when the item is active and the countdown is positive; otherwise the reverse.
        findViewById(R.id.ll_progress).setVisibility(mItem.isActive() && countDown > 0 ? View.VISIBLE : View.GONE);
        btnActive.setVisibility(mItem.isActive() && countDown > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Picks the coarsest unit that fits. 90061 gives 1天1小时1分, and 3725 gives 1小时2分5秒. Exactly 60
     * falls to the seconds branch as 60秒, because the minute branch needs more than 60. Zero and
     * negatives give 0秒.
     */
    private String getTimeFormat(long time) {
        if (time <= 0) {
            return "剩余时间: 0秒";
        }
        return time >= 24 * 60 * 60 ? String.format("剩余时间: %s天%s小时%s分", time / (3600 * 24), time % (3600 * 24) / 3600, time % 3600 / 60) :
                time >= 60 * 60 ? String.format("剩余时间: %s小时%s分%s秒", time % (3600 * 24) / 3600, time % 3600 / 60, time % 60) :
                        time > 60 ? String.format("剩余时间: %s分%s秒", time % 3600 / 60, time % 60) :
                                String.format("剩余时间: %s秒", time);
    }

    @Override
    protected boolean cancelOutside() {
        return true;
    }

    @Override
    protected float getDimAmount() {
        return 0.5f;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Cancelling stops ticks from updating views after dismissal. Nulling the field makes a
        // repeated dismiss skip the cancel.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
}
