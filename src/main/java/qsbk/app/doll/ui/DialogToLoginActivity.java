/*
 * Shows the "message" extra, or a default sign-in-expired text when it is empty, with a button
 * that opens LoginActivity.
 */
package qsbk.app.doll.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.doll.R;

/** Shown when the server signs the user out: the extra "message" and a button to sign in again. */
public class DialogToLoginActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_dialog_to_login;
    }

    @Override
    protected void initView() {
        setUp();
        String message = getIntent().getStringExtra("message");
        ((TextView) $(R.id.tv_content)).setText(TextUtils.isEmpty(message) ? "登录已失效，请重新登录" : message);
        findViewById(R.id.btn_relogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), LoginActivity.class));
                // Finishing keeps this dialog out of the back stack once the login screen is open.
                finish();
            }
        });
    }

    @Override
    protected void initData() {
    }
}
