/*
 * Queues gift messages and shows them one at a time in a single centred TextView, each for three
 * seconds, then hides the view once the queue is empty. mShowing tells addGlobalGift whether a
 * chain of delayed showNext calls is running, and only an idle view starts a new chain.
 * releaseResource empties the queue and cancels the pending step.
 */
package qsbk.app.doll.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.LinkedList;

import qsbk.app.doll.model.ac;

/**
 * Shows the global gift messages one after another, each for three seconds.
 */
public class GlobalGiftView extends FrameLayout {

    private final LinkedList<ac> mQueue = new LinkedList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final TextView mTextView;
    /**
     * True while a message is on screen with its next step pending; false once showNext finds the
     * queue empty.
     */
    private boolean mShowing;

    private final Runnable mShowNext = new Runnable() {
        @Override
        public void run() {
            showNext();
        }
    };

    public GlobalGiftView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextView = new TextView(context);
        mTextView.setTextColor(Color.WHITE);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setPadding(16, 8, 16, 8);
        addView(mTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void addGlobalGift(ac message) {
        mQueue.add(message);
        if (!mShowing) {
            showNext();
        }
    }

    private void showNext() {
        ac message = mQueue.poll();
        // An empty poll ends the chain and sets mShowing to false, so the next add restarts it.
        // For example, with two quick adds the first shows at once, the second 3 s later, and the
        // view hides 3 s after that.
        mShowing = message != null;
        if (message == null) {
            setVisibility(View.GONE);
            return;
        }
        mTextView.setText(message.text);
        setVisibility(View.VISIBLE);
        mHandler.postDelayed(mShowNext, 3000);
    }

    public void releaseResource() {
        mQueue.clear();
        mHandler.removeCallbacksAndMessages(null);
        mShowing = false;
    }
}
