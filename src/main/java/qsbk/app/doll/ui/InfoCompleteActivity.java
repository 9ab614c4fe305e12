/*
 * A plain screen on the shared simple layout: initView sets the title and a fixed welcome text,
 * and initData loads nothing.
 */
package qsbk.app.doll.ui;

import android.widget.TextView;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.doll.R;

/** Shown once after a phone registration. */
public class InfoCompleteActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_doll_simple;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle("完善资料");
        ((TextView) $(R.id.tv_content)).setText("欢迎加入");
    }

    @Override
    protected void initData() {
    }
}
