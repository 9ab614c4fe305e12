/*
 * A bottom sheet that spans the screen width, wraps its height, and turns each button tap into one
 * Listener call.
 */
package qsbk.app.doll.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import qsbk.app.core.widget.BaseDialog;
import qsbk.app.doll.R;

/**
 * Bottom sheet of the login screen: phone sign-in, registration or cancel.
 */
public class MobileLoginDialog extends BaseDialog implements View.OnClickListener {

    /**
     * onClick never calls dismiss, so closing the sheet is up to whoever implements these
     * callbacks.
     */
    public interface Listener {
        void onLogin();

        void onRegister();

        void onCancel();
    }

    private Listener mListener;

    public MobileLoginDialog(Context context) {
        super(context, R.style.SimpleDialog_Fullscreen_Translucent);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_mobile_login;
    }

    @Override
    protected int getGravity() {
        return Gravity.BOTTOM;
    }

    @Override
    protected void initView() {
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        $(R.id.btn_login).setOnClickListener(this);
        $(R.id.btn_register).setOnClickListener(this);
        $(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View v) {
        // With no listener set, every tap is ignored.
        if (mListener == null) return;
        if (v.getId() == R.id.btn_login) {
            mListener.onLogin();
        } else if (v.getId() == R.id.btn_register) {
            mListener.onRegister();
        } else {
            // Reached by btn_cancel and by any other view that has this dialog as its click
            // listener.
            mListener.onCancel();
        }
    }
}
