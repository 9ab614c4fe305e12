package qsbk.app.doll.ui;

import android.view.View;
import android.widget.EditText;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.ac;
import qsbk.app.core.utils.u;
import qsbk.app.doll.R;

/**
 * The network setting: a server address (e.g. http://127.0.0.1:8080) that replaces the scheme
 * and host of every request url and of the socket. Empty: the urls as written.
 */
public class NetworkConfigActivity extends BaseActivity {

    private EditText mServerET;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_network_config;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle("网络配置");
        mServerET = $(R.id.et_server);
        $(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    protected void initData() {
        mServerET.setText(u.instance().getString("network_server", ""));
    }

    private void save() {
        String server = mServerET.getText().toString().trim();
        if (server.isEmpty()) {
            u.instance().removeKey("network_server");
        } else {
            u.instance().putString("network_server", server);
        }
        qsbk.app.core.utils.b_2.getInstance().setRestart(true);
        qsbk.app.doll.b_2.postEvent("switch_env");
        ac.Short("已保存");
        finish();
    }
}
