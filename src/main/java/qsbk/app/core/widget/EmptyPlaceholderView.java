package qsbk.app.core.widget;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Stands in for a list while it loads (a progress bar) or when it failed (the error, tap to retry).
 */
public class EmptyPlaceholderView extends FrameLayout {

    public interface OnEmptyClickListener {
        void onEmptyClick(View view);
    }

    private ProgressBar mProgressBar;
    private TextView mErrorView;

    public EmptyPlaceholderView(Context context) {
        this(context, null);
    }

    public EmptyPlaceholderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mProgressBar = new ProgressBar(context);
        addView(mProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mErrorView = new TextView(context);
        mErrorView.setGravity(Gravity.CENTER);
        addView(mErrorView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mProgressBar.setVisibility(GONE);
        mErrorView.setVisibility(GONE);
    }

    public void showProgressBar() {
        setVisibility(VISIBLE);
        mErrorView.setVisibility(GONE);
        mProgressBar.setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    /**
     * Shows msg (or the code when msg is empty) and "点击重试"; a tap on the view calls the listener. With
     * hideRetry the tap hint is left out.
     */
    public void showError(Activity activity, int code, String msg, final OnEmptyClickListener listener, boolean hideRetry) {
        setVisibility(VISIBLE);
        mProgressBar.setVisibility(GONE);
        String text = TextUtils.isEmpty(msg) ? "加载失败(" + code + ")" : msg;
        mErrorView.setText(hideRetry ? text : text + "\n点击重试");
        mErrorView.setVisibility(VISIBLE);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEmptyClick(v);
                }
            }
        });
    }
}
