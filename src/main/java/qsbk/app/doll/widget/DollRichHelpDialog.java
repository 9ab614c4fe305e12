/*
 * Shows a static translucent full-screen help dialog from doll_rich_dialog; initView only calls
 * setUp, and initData does nothing.
 */
package qsbk.app.doll.widget;

import android.content.Context;

import qsbk.app.core.widget.BaseDialog;
import qsbk.app.doll.R;

public class DollRichHelpDialog extends BaseDialog {

    public DollRichHelpDialog(Context context){
        super(context, R.style.SimpleDialog_Fullscreen_Translucent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.doll_rich_dialog;
    }

    @Override
    protected void initView() {
        setUp();
    }

    @Override
    protected void initData() {

    }
}
