/*
 * Drives phone-number sign-up and, when started with the extra "from" set to "forgetPwd", password
 * reset on the same form. Text watchers on the phone, password and code fields keep the clear
 * icons and both buttons' enabled state in step. requestCode asks for a verification code and
 * starts a 60-second countdown that controls the get-code button until it ends. requestRegister
 * posts the form. If the reply carries a js_url, a verification screen opens and its ticket
 * returns through onActivityResult for a resubmit; otherwise the user and token are stored and the
 * screen finishes with RESULT_OK.
 */
package qsbk.app.doll.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import qsbk.app.core.model.User;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.net.b.a;
import qsbk.app.core.utils.ac;
import qsbk.app.core.utils.m;
import qsbk.app.core.utils.p;
import qsbk.app.core.utils.u;
import qsbk.app.doll.R;
import qsbk.app.doll.b_2;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the verification screen, matched again in onActivityResult to pick up the
     * ticket.
     */
    private static final int REQUEST_CODE_VERIFY_CODER = 1001;
    private TextView mGetCodeTV;
    private Button mRegisterBTN;
    private TextView mUserProtocolTV;

    private EditText mPhoneET;
    private EditText mPwdET;
    private EditText mCodeET;
    private ImageView mClearPhoneIV;
    private ImageView mClearPwdIV;
    private ImageView mClearCodeIV;
    /**
     * Launch mode read from the Intent extra "from"; only the value "forgetPwd" switches the
     * screen into reset mode.
     */
    private String from;
    /**
     * Non-null only while a resend countdown is running; setGetCodeBtnEnable relies on this to
     * leave the button alone.
     */
    private CountDownTimer mCountDownTimer;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register;
    }

    @Override
    protected void initView() {
        setUp();
        mGetCodeTV = (TextView) findViewById(R.id.btn_get_code);
        mRegisterBTN = (Button) findViewById(R.id.btn_register);
        mUserProtocolTV = (TextView) findViewById(R.id.tv_user_protocol);

        mPhoneET = (EditText) findViewById(R.id.et_phone);
        mPwdET = (EditText) findViewById(R.id.et_pwd);
        mCodeET = (EditText) findViewById(R.id.et_code);

        mClearPhoneIV = (ImageView) findViewById(R.id.iv_clear);//清空手机号
        mClearPwdIV = (ImageView) findViewById(R.id.iv_clear_pwd);//清空密码
        mClearCodeIV = (ImageView) findViewById(R.id.iv_clear_code);//清空验证码

        mGetCodeTV.setOnClickListener(this);
        mRegisterBTN.setOnClickListener(this);
        mUserProtocolTV.setOnClickListener(this);
        mClearPhoneIV.setOnClickListener(this);
        mClearPwdIV.setOnClickListener(this);
        mClearCodeIV.setOnClickListener(this);
    }

    /**
     * Checked on every request and in the success path, so the title, endpoint, code "source" and
     * post-success steps all follow the same mode.
     */
    protected boolean isFromForgetPwd() {
        return "forgetPwd".equals(from);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            from = intent.getStringExtra("from");
            // The listeners are attached only below, so this prefill fires no watcher; the
            // explicit calls at the end of initData bring the buttons in line with it.
            mPhoneET.setText(intent.getStringExtra("phone"));
        }

        if (isFromForgetPwd()) {
            setTitle("忘记密码");
            findViewById(R.id.ll_protocol).setVisibility(View.GONE);
            mRegisterBTN.setText("提交");
            mPwdET.setHint("新密码 (6~20位字符)");
        }

        mUserProtocolTV.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        mUserProtocolTV.getPaint().setAntiAlias(true);//抗锯齿

        mPhoneET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher shows the icon whenever there is text, while the focus listener also
                // requires focus, so the two rules differ when text changes without focus.
                mClearPhoneIV.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
                // A phone edit also re-evaluates the get-code button, which matters after a
                // countdown ends and leaves that button enabled.
                setCommitBtnEnable();
                setGetCodeBtnEnable();
            }
        });

        mPhoneET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                //编辑框中存在内容 && 编辑框获得焦点时，显示"清空"按钮
                mClearPhoneIV.setVisibility(mPhoneET.length() == 0 || !hasFocus ? View.GONE : View.VISIBLE);
            }
        });

        mPwdET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mClearPwdIV.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
                setCommitBtnEnable();
            }
        });

        mPwdET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mClearPwdIV.setVisibility(mPwdET.length() == 0 || !hasFocus ? View.GONE : View.VISIBLE);
            }
        });

        mCodeET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mClearCodeIV.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
                setCommitBtnEnable();
            }
        });

        mCodeET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mClearCodeIV.setVisibility(mCodeET.length() == 0 || !hasFocus ? View.GONE : View.VISIBLE);
            }
        });

        // Needed because a prefilled phone number did not pass through the watchers.
        setCommitBtnEnable();
        setGetCodeBtnEnable();
    }

    /**
     * Only checks that all three fields are non-empty; the full format rules run in the check
     * methods when the button is tapped.
     */
    public void setCommitBtnEnable() {//设置注册按钮是否可点击
        boolean enable = mPhoneET.length() > 0 && mPwdET.length() > 0 && mCodeET.length() > 0;
        mRegisterBTN.setEnabled(enable);
        if (!enable) {
            mRegisterBTN.setAlpha(0.3f);
        } else {
            mRegisterBTN.setAlpha(1f);
        }
    }

    public void setGetCodeBtnEnable() {//设置获取验证码按钮是否可点击
        // While a countdown runs, phone edits must not re-enable the button or overwrite the
        // countdown text colour.
        if (mCountDownTimer != null) {
            return;
        }
        boolean enable = mPhoneET.length() > 0;
        mGetCodeTV.setEnabled(enable);
        if (!enable) {
            mGetCodeTV.setTextColor(getResources().getColor(R.color.black_30_percent_transparent));
        } else {
            mGetCodeTV.setTextColor(getResources().getColor(R.color.black));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_clear:
                mPhoneET.setText("");
                break;
            case R.id.iv_clear_pwd:
                mPwdET.setText("");
                break;
            case R.id.iv_clear_code:
                mCodeET.setText("");
                break;
            case R.id.btn_get_code:
                if (checkPhone()) {
                    // Clearing the code empties a required field, so the register button is
                    // disabled again through the code watcher.
                    mCodeET.setText("");
                    mCodeET.requestFocus();//手机号输入正确后，焦点跳入验证码输入框
                    requestCode();
                }
                break;
            case R.id.btn_register:
                // The && short-circuits, so only the first failing check shows its message and
                // later checks are skipped.
                if (checkPhone() && checkPwd() && checkCode()) {
                    requestRegister();
                }
                m.hideSoftInput(this);
                break;
            case R.id.tv_user_protocol://用户协议
                b_2.toOpenLocalWeb(getActivity(), "https://static.dollshop.example/html/dollPolicy.html", "");
                break;
            default:
                break;
        }
    }

    private void requestRegister() {
        // The first submission carries no ticket; the overload with a ticket is used only after
        // verification succeeds.
        requestRegister(null);
    }

    private void requestRegister(final String ticket) {
        final String phone = getPhone();
        final String code = getCode();
        final String pwd = getPwd();

        String url;
        if (isFromForgetPwd()) {
            url = "https://api.dollshop.example/v1/doll/phone/retrieve";
        } else {
            url = "https://api.dollshop.example/v1/doll/phone/signup";
        }
        qsbk.app.core.net.b_2.getInstance().post(url, new qsbk.app.core.net.a_2() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("phone_number", phone);
                params.put("password", p.encryptMD5(pwd));
                params.put("ident_code", code);
                // The ticket key is sent only for a non-empty ticket, so a null or empty ticket
                // gives the same request as a first submission.
                if (!TextUtils.isEmpty(ticket)) params.put("ticket", ticket);

                return params;
            }

            @Override
            public void onSuccess(a result) {
                String jsUrl = result.getSimpleDataStr("js_url");
                // On this branch nothing is stored and the activity stays open; the flow resumes
                // in onActivityResult.
                if (!TextUtils.isEmpty(jsUrl)) {
                    //需要先通过验证页面，验证通过后带 ticket 重新提交
                    com.token.verifysdk.a.getVerifyCoder().startVerifyActivityForResult(getActivity(), jsUrl, REQUEST_CODE_VERIFY_CODER);
                } else {
                    if (isFromForgetPwd()) {
                        ac.Long("重置密码成功");
                    } else {
                        ac.Long("注册成功");
                    }
                    User user = result.getResponse("user", new TypeToken<User>() {
                    });
                    qsbk.app.doll.a_2.getInstance().setUser(user);
                    qsbk.app.doll.a_2.getInstance().setToken(result.getSimpleDataStr("token"));

                    int gift = 0;
                    String msg = "";
                    JSONObject newComerGift;
                    try {
                        // In org.json, getJSONObject throws when the key is missing, and that is
                        // caught below, so a reply without "newbee_package" leaves gift at 0 and
                        // msg empty.
                        newComerGift = result.getParent().getJSONObject("newbee_package");
                        if (newComerGift != null) {
                            // optInt returns 0 for a missing or non-numeric "times", which the
                            // gift > 0 check then treats as no gift.
                            gift = newComerGift.optInt("times");
                            msg = newComerGift.optString("message");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Gift values are written only when positive, so values saved by an earlier
                    // run stay unless a new positive count arrives.
                    if (gift > 0) {
                        u.instance().putInt("doll_new_comer_gift", gift);
                        u.instance().putString("doll_new_comer_gift_msg", msg);
                    }
                    toPushUserBind();
                    if (!isFromForgetPwd()) {
                        // Only a new sign-up goes on to InfoCompleteActivity; a password reset
                        // just finishes.
                        toInfoComplete(user);
                    }
                    setResult(RESULT_OK);
                    finish();
                }
            }

            @Override
            public void onFinished() {
                // Runs after the request ends either way and dismisses the dialog shown once the
                // post has been issued.
                hideSavingDialog();
            }
        });

        if (isFromForgetPwd()) {
            showSavingDialog("正在提交");
        } else {
            showSavingDialog("正在注册");
        }
    }

    protected void toPushUserBind() {
        qsbk.app.doll.receiver.PushHelper.toBindPush(true);
    }

    private void requestCode() {
        final String phone = getPhone();
        qsbk.app.core.net.b_2.getInstance().get("https://api.dollshop.example/v1/doll/phone/getcode", new qsbk.app.core.net.a_2() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("phone_number", phone);
                // Tells the code request which flow it serves, matching the retrieve or signup
                // endpoint used by requestRegister.
                params.put("source", isFromForgetPwd() ? "retrieve" : "signup");
                return params;
            }

            @Override
            public void onSuccess(a result) {
                ac.Short("验证码已发送到您的手机");
                // The countdown starts only after a successful send, so a failed request leaves
                // the button usable at once.
                startCountDown();
            }

            @Override
            public void onFinished() {
                hideSavingDialog();
            }

            @Override
            public void onFailed(int code, String message) {
                ac.Short(message);
            }
        }, "get_check_code", true);

        showSavingDialog("正在获取验证码");
    }

    /**
     * Checks run in this order: empty, contains a space, length not 11, not all digits. An
     * 11-character entry with a space gets the space message; "1380013800" (10 digits) gets the
     * length message.
     */
    private boolean checkPhone() {
        String phone = getPhone();
        boolean result = false;
        if (TextUtils.isEmpty(phone)) {
            ac.Short("请输入手机号");
        } else if (phone.contains(" ")) {
            ac.Short("手机号不能包含空格");
        } else if (phone.length() != 11) {
            ac.Short("手机号长度不对");
        } else if (!TextUtils.isDigitsOnly(phone)) {
            ac.Short("手机号格式不正确");
        } else {
            result = true;
        }
        return result;
    }

    public String getPhone() {
        return mPhoneET.getText().toString();
    }

    /**
     * Length is counted on the raw text, spaces included, and the range is inclusive: 5 characters
     * fail, 6 and 20 pass, 21 fail.
     */
    private boolean checkPwd() {
        String pwd = getPwd();
        boolean result = false;
        if (TextUtils.isEmpty(pwd)) {
            ac.Short("请输入密码");
        } else if (pwd.length() < 6 || pwd.length() > 20) {
            ac.Short("密码由6~20位字符组成");
        } else {
            result = true;
        }
        return result;
    }

    public String getPwd() {
        return mPwdET.getText().toString();
    }

    /**
     * No length or digit rule; any non-empty code without a space passes.
     */
    private boolean checkCode() {
        String code = getCode();
        boolean result = false;
        if (TextUtils.isEmpty(code)) {
            ac.Short("请输入验证码");
        } else if (code.contains(" ")) {
            ac.Short("验证码不能包含空格");
        } else {
            result = true;
        }
        return result;
    }

    public String getCode() {
        return mCodeET.getText().toString();
    }

    private void startCountDown() {
        mGetCodeTV.setEnabled(false);
        mGetCodeTV.setText("重新发送 60s");
        mGetCodeTV.setTextColor(Color.parseColor("#7C7660"));

        // Ticks every second for 60 s. Integer division truncates, so 59,400 ms remaining shows
        // "59s".
        mCountDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mGetCodeTV.setText("重新发送: " + millisUntilFinished / 1000 + "s");
            }

            @Override
            public void onFinish() {
                // Clearing the field lets setGetCodeBtnEnable manage the button again.
                mCountDownTimer = null;
                mGetCodeTV.setTextColor(getResources().getColor(R.color.color_1A1A1A));
                // Re-enabled whatever the phone field holds; the next phone edit re-evaluates it
                // through setGetCodeBtnEnable.
                mGetCodeTV.setEnabled(true);
                mGetCodeTV.setText("获取验证码");
            }
        };
        mCountDownTimer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from updating the text view after the activity is gone.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    private void toInfoComplete(User user) {
        // Blanks the name on the user object taken from the response before InfoCompleteActivity
        // opens.
        user.name = "";
        Intent intent = new Intent();
        intent.setClass(this, InfoCompleteActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_VERIFY_CODER) {
            if (resultCode == RESULT_OK) {
                ac.Short("验证成功");
                // With RESULT_OK but no data Intent, no resubmission is made and the form stays as
                // filled in.
                if (data != null) {
                    String ticket = data.getStringExtra("ticket");
                    requestRegister(ticket);
                }
            } else {
                ac.Short("验证失败");
            }
        }
    }
}
