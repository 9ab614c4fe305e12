/*
 * Base screen for the app's activities. onCreate sets the layout from getLayoutId, optionally
 * colours the status bar, then calls initView and initData in that order, so views exist when
 * initView looks them up with $. It also tracks whether the screen is resumed and runs posted work
 * on a main-thread handler that onDestroy clears. It shows one reusable progress dialog and turns
 * the action bar's home button into finish.
 */
package qsbk.app.core.ui.base;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import qsbk.app.doll.R;

/**
 * Base screen: lays out getLayoutId(), then initView(), then initData().
 */
public abstract class BaseActivity extends FragmentActivity {

    /**
     * True between onResume and onPause.
     */
    protected boolean isOnResume;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ProgressDialog mSavingDialog;

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes first so that initView can find its views.
        setContentView(getLayoutId());
        if (isNeedImmersiveStatusBar()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Subclasses opt in through isNeedImmersiveStatusBar; the colour comes as a resource
            // id and is resolved here.
            getWindow().setStatusBarColor(getResources().getColor(getImmersiveStatusBarColor()));
        }
        initView();
        initData();
    }

    protected <T extends View> T $(int id) {
        return findViewById(id);
    }

    public Activity getActivity() {
        return this;
    }

    /**
     * Despite the name, this posts with no delay.
     */
    public void postDelayed(Runnable runnable) {
        mHandler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        mHandler.postDelayed(runnable, delayMillis);
    }

    /** Back arrow and title in the action bar, if the theme has one. */
    protected void setUp() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow enabled by setUp closes this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected boolean isNeedImmersiveStatusBar() {
        return false;
    }

    protected int getImmersiveStatusBarColor() {
        return R.color.color_primary;
    }

    public void showSavingDialog(String text) {
        // One dialog is created on first use and then reused; touches outside it do not close it.
        if (mSavingDialog == null) {
            mSavingDialog = new ProgressDialog(this);
            mSavingDialog.setCanceledOnTouchOutside(false);
        }
        // Calling again while it shows only changes the message.
        mSavingDialog.setMessage(text);
        if (!mSavingDialog.isShowing()) {
            mSavingDialog.show();
        }
    }

    public void showSavingDialog(int resId) {
        showSavingDialog(getString(resId));
    }

    public void hideSavingDialog() {
        if (mSavingDialog != null && mSavingDialog.isShowing()) {
            mSavingDialog.dismiss();
        }
    }

    public void showSnackbar(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOnResume = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isOnResume = false;
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the screen goes away, and removing callbacks drops
        // runnables still pending from postDelayed.
        hideSavingDialog();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
