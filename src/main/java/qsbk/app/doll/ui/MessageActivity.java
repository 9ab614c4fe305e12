/*
 * A plain screen on the shared simple layout that shows the count stored under "message_unread",
 * read through u.instance() with 0 as the default argument, as in "3条未读消息".
 */
package qsbk.app.doll.ui;

import android.widget.TextView;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.u;
import qsbk.app.doll.R;

/** The message centre (opened from the msgcenter push). */
public class MessageActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_doll_simple;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle("消息");
        ((TextView) $(R.id.tv_content)).setText(u.instance().getInt("message_unread", 0) + "条未读消息");
    }

    @Override
    protected void initData() {
    }
}
