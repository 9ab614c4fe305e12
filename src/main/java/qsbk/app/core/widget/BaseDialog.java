/*
 * Base dialog for the app. onCreate sets the layout, applies getGravity, a dim behind the window
 * of getDimAmount and cancelOutside, then calls initView and initData. Subclasses change
 * placement, dimming and outside taps by overriding those three hooks.
 */
package qsbk.app.core.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Base dialog: lays out getLayoutId(), applies gravity, dim and cancel-outside, then initView()
 * and initData().
 */
public abstract class BaseDialog extends Dialog {

    /**
     * Main-thread handler for work that subclasses post.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());

    public BaseDialog(Context context, int theme) {
        super(context, theme);
    }

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        Window window = getWindow();
        window.setGravity(getGravity());
        // The dim flag must be set for the dim amount to take effect; the default 0.5 dims the
        // screen behind by half.
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(getDimAmount());
        setCanceledOnTouchOutside(cancelOutside());
        initView();
        initData();
    }

    protected int getGravity() {
        return Gravity.CENTER;
    }

    protected boolean cancelOutside() {
        return true;
    }

    protected float getDimAmount() {
        return 0.5f;
    }

    protected <T extends View> T $(int id) {
        return findViewById(id);
    }

    /** The window fills the screen. */
    protected void setUp() {
        // Both dimensions match the parent, replacing the window's default size.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
