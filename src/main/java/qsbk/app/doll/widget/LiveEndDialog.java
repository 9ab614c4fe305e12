/*
 * A base for the end-of-live dialog: initView finds the confirm button in the layout the subclass
 * supplies. A tap on it dismisses the dialog and then forwards the click to the listener passed to
 * the constructor, if there is one. initData does nothing.
 */
package qsbk.app.doll.widget;

import android.content.Context;
import android.view.View;

import qsbk.app.core.widget.BaseDialog;
import qsbk.app.doll.R;

/**
 * Dialog shown when a live room ends; the subclass gives the layout, which holds btn_confirm.
 */
public abstract class LiveEndDialog extends BaseDialog {
    protected Context context;
    protected View btnConfirm;
    private View.OnClickListener mListener;

    public LiveEndDialog(Context context, View.OnClickListener listener) {
        super(context, R.style.SimpleDialog_Fullscreen_Translucent);
        this.context = context;
        mListener = listener;
    }

    @Override
    protected void initView() {
        setUp();
        btnConfirm = $(R.id.btn_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // A null listener is allowed, and a tap then only closes the dialog.
                if (mListener != null) {
                    mListener.onClick(v);
                }
            }
        });
    }

    @Override
    protected void initData() {
    }
}
