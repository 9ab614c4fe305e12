/*
 * Signs a user in with phone and password. The form is checked locally, then a sign-in request is
 * sent, and the response either asks for a verification page or carries the user and token. When
 * verification is asked for, the page is started for a result, and a passing result repeats
 * requestLogin with the returned ticket, so one sign-in can take two requests. On success the
 * account is replaced, push is bound and the activity finishes with RESULT_OK.
 */
package qsbk.app.doll.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.model.User;
import qsbk.app.core.net.a_2;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.ac;
import qsbk.app.core.utils.m;
import qsbk.app.core.utils.p;
import qsbk.app.doll.R;
import qsbk.app.doll.receiver.PushHelper;

/**
 * Sign-in by phone number and password. RESULT_OK tells LoginActivity the user is signed in.
 */
public class MobileLoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The request code for the verify page; onActivityResult acts only on this code.
     */
    private static final int REQUEST_CODE_VERIFY_CODER = 1001;

    private EditText mPhoneET;
    private EditText mPwdET;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_mobile_login;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle("手机号登录");
        mPhoneET = $(R.id.et_phone);
        mPwdET = $(R.id.et_pwd);
        $(R.id.btn_login).setOnClickListener(this);
        $(R.id.tv_forget_pwd).setOnClickListener(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_login) {
            // checkPwd runs only if checkPhone passes, so each tap shows at most one error
            // message.
            if (checkPhone() && checkPwd()) {
                requestLogin(null);
            }
            m.hideSoftInput(this);
        } else if (v.getId() == R.id.tv_forget_pwd) {
            Intent intent = new Intent(this, RegisterActivity.class);
            intent.putExtra("from", "forgetPwd");
            // The phone goes to the register screen as typed, even when it is empty or fails
            // checkPhone.
            intent.putExtra("phone", getPhone());
            startActivity(intent);
        }
    }

    /**
     * The ticket is null on the first try and holds the verify page's ticket on the retry; it is
     * sent only when non-empty.
     */
    private void requestLogin(final String ticket) {
        final String phone = getPhone();
        // Both fields are read on each call, so a retry after verification uses whatever they hold
        // at that moment.
        final String pwd = mPwdET.getText().toString();
        qsbk.app.core.net.b_2.getInstance().post("https://api.dollshop.example/v1/doll/phone/signin", new a_2() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("phone_number", phone);
                // The password is sent after passing through p.encryptMD5, never as typed.
                params.put("password", p.encryptMD5(pwd));
                if (!TextUtils.isEmpty(ticket)) params.put("ticket", ticket);
                return params;
            }

            @Override
            public void onSuccess(qsbk.app.core.net.b.a result) {
                String jsUrl = result.getSimpleDataStr("js_url");
                // A non-empty js_url means verification must come first; this branch makes no
                // change to the account.
                if (!TextUtils.isEmpty(jsUrl)) {
                    //需要先通过验证页面，验证通过后带 ticket 重新登录
                    com.token.verifysdk.a.getVerifyCoder().startVerifyActivityForResult(getActivity(), jsUrl, REQUEST_CODE_VERIFY_CODER);
                } else {
                    ac.Long(R.string.login_success);
                    User user = result.getResponse("user", new TypeToken<User>() {
                    });
                    // clearAccount runs before setUser and setToken; in the other order it would
                    // run after the new values had been stored.
                    qsbk.app.doll.a_2.getInstance().clearAccount();
                    qsbk.app.doll.a_2.getInstance().setUser(user);
                    qsbk.app.doll.a_2.getInstance().setToken(result.getSimpleDataStr("token"));
                    PushHelper.toBindPush(true);
                    // RESULT_OK is how the caller learns of the sign-in; the activity stays open
                    // on every other path.
                    setResult(RESULT_OK);
                    finish();
                }
            }

            @Override
            public void onFailed(int code, String message) {
                ac.Short(message);
            }

            @Override
            public void onFinished() {
                hideSavingDialog();
            }
        });
        // Shown after post returns; onFinished is the only place that hides it.
        showSavingDialog(R.string.login_processing);
    }

    private String getPhone() {
        return mPhoneET.getText().toString();
    }

    /**
     * The checks run in order: empty, spaces, length 11, digits only. The first one that fails
     * shows its message and returns false; for example, "1381234567" (10 digits) fails on length.
     */
    private boolean checkPhone() {
        String phone = getPhone();
        if (TextUtils.isEmpty(phone)) {
            ac.Short("请输入手机号");
        } else if (phone.contains(" ")) {
            ac.Short("手机号不能包含空格");
        } else if (phone.length() != 11) {
            ac.Short("手机号长度不对");
        } else if (!TextUtils.isDigitsOnly(phone)) {
            ac.Short("手机号格式不正确");
        } else {
            return true;
        }
        return false;
    }

    private boolean checkPwd() {
        String pwd = mPwdET.getText().toString();
        if (TextUtils.isEmpty(pwd)) {
            ac.Short("请输入密码");
        } else if (pwd.length() < 6 || pwd.length() > 20) {
            ac.Short("密码由6~20位字符组成");
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_VERIFY_CODER) {
            // A cancelled page or missing data both count as failure, and no request is sent.
            if (resultCode == RESULT_OK && data != null) {
                ac.Short("验证成功");
                requestLogin(data.getStringExtra("ticket"));
            } else {
                ac.Short("验证失败");
            }
        }
    }
}
