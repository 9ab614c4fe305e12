package qsbk.app.doll.ui;

import android.widget.TextView;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.doll.R;

/** Invite rewards (opened from the invite dialog and the invite_code push). */
public class SettingInviteRewardActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_doll_simple;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle("邀请奖励");
        ((TextView) $(R.id.tv_content)).setText("邀请好友，领取金币奖励");
    }

    @Override
    protected void initData() {
    }
}
