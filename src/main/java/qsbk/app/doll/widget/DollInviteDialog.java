/*
 * Shows a translucent dialog stating how many coins are waiting, whose confirm button opens
 * SettingInviteRewardActivity and then dismisses the dialog.
 */
package qsbk.app.doll.widget;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import qsbk.app.core.widget.BaseDialog;
import qsbk.app.doll.R;
import qsbk.app.doll.ui.SettingInviteRewardActivity;

public class DollInviteDialog extends BaseDialog {
    private int mAmount;

    public DollInviteDialog(Context context, int amount){
        super(context, R.style.SimpleDialog_Fullscreen_Translucent);
        // Stored at construction because initView reads it when the view is built.
        mAmount = amount;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.doll_invite_dialog;
    }

    @Override
    protected void initView() {
        setUp();
        ((TextView) $(R.id.tv_invite_text)).setText(String.format("您还有%s金币待领取", mAmount));
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(getContext(), SettingInviteRewardActivity.class));
                dismiss();
            }
        });
    }

    @Override
    protected void initData() {

    }
}
