/*
 * Shows the login screen and exchanges inherited third-party login credentials for an app account
 * through a signin POST. The request is sent by requestBind, and its result decides the next step.
 * A server response carrying js_url starts a verification activity, whose ticket comes back
 * through onActivityResult and is re-sent by requestBind. Any other success stores the user, token
 * and optional newcomer gift, then goes to the main screen. Phone login and registration run as
 * separate activities, whose RESULT_OK also ends here. A hidden view opens the network config
 * screen after a burst of rapid taps.
 */
package qsbk.app.doll.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import qsbk.app.core.model.User;
import qsbk.app.core.net.a_2;
import qsbk.app.core.utils.ac;
import qsbk.app.core.utils.ad;
import qsbk.app.core.utils.f;
import qsbk.app.core.utils.i;
import qsbk.app.core.utils.u;
import qsbk.app.doll.R;

public class LoginActivity extends BaseBindActivity implements View.OnClickListener {

    private TextView mUserProtocolTV;
    protected static final int REQUEST_CODE_MOBILE = 0;
    protected static final int REQUEST_CODE_REGISTER = 1;
    private static final int REQUEST_CODE_INFO_COMPLETE = 1000;

    /**
     * Tap-burst state for the hidden click_view, kept across onClick calls: the count of taps in
     * the current burst, the time of the previous tap, and the time the burst's first counted tap
     * began.
     */
    private int iconClickTimes = 0;
    private long iconLastClickTime = 0;
    private long iconStartClickTime = 0;

    private MobileLoginDialog mobileLoginDialog;

    /**
     * Request code for the verification activity started from onSuccess when the server asks for
     * extra verification. It is matched in onActivityResult.
     */
    private static final int REQUEST_CODE_VERIFY_CODER = 1001;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void initView() {
        mUserProtocolTV = (TextView) findViewById(R.id.user_protocol);
        mUserProtocolTV.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mUserProtocolTV.getPaint().setAntiAlias(true);
        mUserProtocolTV.setOnClickListener(this);
        findViewById(R.id.login_wechat).setOnClickListener(this);
        findViewById(R.id.click_view).setOnClickListener(this);
        findViewById(R.id.phone).setOnClickListener(this);

        // Sizes the bottom panel to the full screen width with a 6:5 width-to-height ratio, for
        // example 1080 px wide gives 1080 * 5 / 6 = 900 px high.
        ViewGroup.LayoutParams layoutParams = findViewById(R.id.rl_login_bottom).getLayoutParams();
        layoutParams.width = ad.getScreenWidth();
        layoutParams.height = layoutParams.width * 5 / 6;
        findViewById(R.id.rl_login_bottom).setLayoutParams(layoutParams);
    }

    @Override
    protected void initData() {
        // The "remix_login" broadcast is delivered to mWechatReceiver, which is inherited rather
        // than declared here.
        registerReceiver(mWechatReceiver, new IntentFilter("remix_login"));
    }

    @Override
    protected void requestBind(int count) {
        requestBind(count, null);
    }

    /**
     * Posts the signin request and reacts to the reply. Called with a null ticket for a first
     * attempt, and with the ticket returned by the verification activity on a retry.
     */
    protected void requestBind(int count, final String ticket) {
        if (!isFinishing()) {
            // The progress dialog is skipped while the activity is finishing. onFinished hides it
            // again whether the request succeeds or fails.
            showSavingDialog(R.string.login_processing);
        }

        qsbk.app.core.net.b_2.getInstance().post("https://api.clawgame.example/v1/doll/signin", new a_2() {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> map = new HashMap<>();
                map.put("Source", "android_" + i.getSystemVersion());
                return map;
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                // token, sns, openid and expires are inherited fields, so they must be filled
                // before requestBind runs. expires is sent as its decimal string.
                map.put("token", LoginActivity.this.token);
                map.put("sns", LoginActivity.this.sns);
                map.put("openid", LoginActivity.this.openid);
                map.put("expires", Long.toString(LoginActivity.this.expires));
                // Sent only on a retry after verification. An empty or null ticket leaves the
                // parameter out entirely.
                if (!TextUtils.isEmpty(ticket))
                    map.put("ticket", ticket);
                return map;
            }

            @Override
            public void onSuccess(qsbk.app.core.net.b.a result) {
                // A non-empty js_url means the server wants verification before signing in. No
                // account data is stored in that case, and login resumes only when
                // onActivityResult re-sends the request with a ticket.
                String js_url = result.getSimpleDataStr("js_url");
                if (!TextUtils.isEmpty(js_url)) {
                    com.token.verifysdk.a.getVerifyCoder()
                            .startVerifyActivityForResult(getActivity(), js_url, REQUEST_CODE_VERIFY_CODER);
                } else {
                    ac.Long(R.string.login_success);
                    User user = result.getResponse("user", new TypeToken<User>() {
                    });
                    // The previous account is cleared before the new user and token are stored, so
                    // nothing from an earlier session remains.
                    qsbk.app.doll.a_2.getInstance().clearAccount();
                    qsbk.app.doll.a_2.getInstance().setUser(user);
                    qsbk.app.doll.a_2.getInstance().setToken(result.getSimpleDataStr("token"));

                    //新人礼包
                    int new_comer_gift_times = 0;
                    String new_comer_gift_msg = "";
                    // getJSONObject throws when newbee_package is absent. The catch then leaves
                    // times at 0 and the message empty, so a missing package simply stores
                    // nothing.
                    try {
                        JSONObject newbee_packageJsonObject = result.getParent().getJSONObject("newbee_package");
                        if (newbee_packageJsonObject != null) {
                            new_comer_gift_times = newbee_packageJsonObject.optInt("times");
                            new_comer_gift_msg = newbee_packageJsonObject.optString("message");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The gift count and message are persisted only when times is positive. A zero
                    // or missing count leaves any previously stored values untouched.
                    if (new_comer_gift_times > 0) {
                        u.instance().putInt("doll_new_comer_gift", new_comer_gift_times);
                        u.instance().putString("doll_new_comer_gift_msg", new_comer_gift_msg);
                    }

                    //绑定push用户
                    toPushUserBind();
                    f.instance().deleteConfigAndUpdate();
                    qsbk.app.core.utils.b_2.getInstance().getUserInfoProvider().toMain(getActivity());
                    setResult(RESULT_OK);
                    // finish is deferred through postDelayed rather than called inline, after
                    // toMain and setResult have already been issued.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            }

            @Override
            public void onFinished() {
                hideSavingDialog();
            }

            @Override
            public void onFailed(int errorCode, String error) {
                showSnackbar(error);
            }
        }, "Third_Part_Login", true);
    }


    @Override
    public void onClick(View v) {
        // Only the WeChat button shows the "ready" dialog. Every click, however, disables the
        // protocol link until onResume or a regained window focus re-enables it.
        if (v.getId() == R.id.login_wechat) showSavingDialog(getResources().getString(R.string.login_ready));
        mUserProtocolTV.setClickable(false);
        switch (v.getId()) {
            case R.id.login_wechat:
                toBindWechat();
                break;
            case R.id.phone:
                // The dialog and its listener are built once and reused on later taps. Each
                // listener action dismisses it before any activity is started.
                if (mobileLoginDialog == null) {
                    mobileLoginDialog = new MobileLoginDialog(this);
                    mobileLoginDialog.setListener(new MobileLoginDialog.Listener() {
                        @Override
                        public void onLogin() {
                            mobileLoginDialog.dismiss();
                            startActivityForResult(new Intent(getActivity(), MobileLoginActivity.class), REQUEST_CODE_MOBILE);
                        }

                        @Override
                        public void onRegister() {
                            mobileLoginDialog.dismiss();
                            startActivityForResult(new Intent(getActivity(), RegisterActivity.class), REQUEST_CODE_REGISTER);
                        }

                        @Override
                        public void onCancel() {
                            mobileLoginDialog.dismiss();
                        }
                    });
                }
                mobileLoginDialog.show();
                break;
            case R.id.user_protocol:
                qsbk.app.doll.b_2.toOpenLocalWeb(getActivity(), "https://static.clawgame.example/html/dollPolicy.html", "");
                break;
            case R.id.click_view:
                // ten quick taps on the hidden view open the network config screen
                long currentTimeMills = System.currentTimeMillis();
                iconClickTimes++;
                if (iconClickTimes == 1) {
                    iconStartClickTime = currentTimeMills;
                }
                // A tap more than 500 ms after the previous one, or more than 5 s after the burst
                // start, resets the count. Because iconLastClickTime starts at 0, the first tap
                // after an idle gap only resets. Ten further taps, each within 500 ms of the last,
                // bring the count from 1 to 10. Example: taps at 0, 300, 600, … 3000 ms reach 10
                // at 3000 ms, within the 5 s limit.
                boolean intervalInputIllegalFlag = currentTimeMills - iconLastClickTime > 500;
                boolean continueInputIllegalFlag = currentTimeMills - iconStartClickTime > 5000;
                if (intervalInputIllegalFlag || continueInputIllegalFlag) {
                    iconClickTimes = 0;
                }
                // Reaching ten resets the count, so the next burst must start over.
                if (iconClickTimes >= 10) {
                    iconClickTimes = 0;
                    startActivity(new Intent(getActivity(), NetworkConfigActivity.class));
                }
                iconLastClickTime = currentTimeMills;
                break;
            default:
                hideSavingDialog();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from WeChat, the verifier or another activity clears any leftover dialog and
        // re-enables the protocol link that onClick disabled.
        hideSavingDialog();
        mUserProtocolTV.setClickable(true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSavingDialog();
            mUserProtocolTV.setClickable(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result from phone login, registration or info completion counts as a
        // finished login. The activity goes to main and closes with RESULT_OK, as onSuccess does.
        if ((requestCode == REQUEST_CODE_INFO_COMPLETE || requestCode == REQUEST_CODE_REGISTER || requestCode == REQUEST_CODE_MOBILE) && resultCode == RESULT_OK) {
            qsbk.app.core.utils.b_2.getInstance().getUserInfoProvider().toMain(getActivity());
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == REQUEST_CODE_VERIFY_CODER) {
            if (resultCode == RESULT_OK) {
                ac.Short("验证成功");
                // A successful verification with no data Intent does nothing further. The user
                // must tap a login option again.
                if (data != null) {
                    String ticket = data.getStringExtra("ticket");
                    // This re-runs the signin with the ticket added to the parameters. The count
                    // argument is dropped by the two-argument requestBind.
                    requestBind(REQUEST_CODE_REGISTER, ticket);
                }
            } else {
                ac.Short("验证失败");
            }
        }
    }

    @Override
    protected boolean isNeedImmersiveStatusBar() {
        return true;
    }
}
