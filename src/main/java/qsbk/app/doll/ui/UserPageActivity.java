/*
 * Shows the avatar, name and origin id of the User passed as the serializable extra "user"; when
 * that extra is missing, the layout stays as inflated.
 */
package qsbk.app.doll.ui;

import android.widget.TextView;

import qsbk.app.core.model.User;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.doll.R;
import qsbk.app.doll.b_2;

/** A user's page: avatar, name and id of the extra "user". */
public class UserPageActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_page;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle("个人主页");
    }

    @Override
    protected void initData() {
        // getSerializableExtra returns null when the extra is absent, and the null check below
        // then skips all binding.
        User user = (User) getIntent().getSerializableExtra("user");
        if (user != null) {
            b_2.loadAvatar($(R.id.iv_avatar), user.headurl);
            ((TextView) $(R.id.tv_name)).setText(user.name);
            ((TextView) $(R.id.tv_content)).setText("ID: " + user.origin_id);
        }
    }
}
