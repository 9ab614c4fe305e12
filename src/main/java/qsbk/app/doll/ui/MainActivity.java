/*
 * Runs the app's main screen, which hosts the doll list fragment and layers account, sign-in,
 * treasure and live-status features on top of it. initData adds the fragment, registers a local
 * force-logout receiver and opens a socket through mDollStatusHandler; global-gift messages go to
 * the on-screen view and anchor status changes are re-posted as EventBus map events. onResume
 * rechecks login, fetches user config, unread counts and an ILive signature, while MainFragment is
 * expected to call onDollListLoaded so the sign-in and treasure requests run once the list is
 * ready. The ivSign, flTreasure and mFrameAnimView views keep their state in their tags, which
 * setSignViewVisibility and the EventBus handler read and clear.
 */
package qsbk.app.doll.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.reflect.TypeToken;
import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.core.ILiveLoginManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

import qsbk.app.core.model.User;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.f;
import qsbk.app.core.utils.n;
import qsbk.app.core.utils.q;
import qsbk.app.core.utils.u;
import qsbk.app.core.utils.websocket.b;
import qsbk.app.core.widget.FrameAnimationView;
import qsbk.app.doll.AppController;
import qsbk.app.doll.R;
import qsbk.app.doll.a_2;
import qsbk.app.doll.b.a;
import qsbk.app.doll.b_2;
import qsbk.app.doll.model.ac;
import qsbk.app.doll.model.ag;
import qsbk.app.doll.model.az;
import qsbk.app.doll.model.d;
import qsbk.app.doll.widget.DollInviteDialog;
import qsbk.app.doll.widget.DollNewComerGiftDialog;
import qsbk.app.doll.widget.DollSignDialog;
import qsbk.app.doll.widget.DollTreasureOpenView;
import qsbk.app.doll.widget.GlobalGiftView;
import qsbk.app.live.widget.LiveStartUpDialog;

/**
 * Listens to clicks only for the avatar and settings icons; other views get their own anonymous
 * listeners in initView.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    private final static String TAG = MainActivity.class.getSimpleName();

    public final static int REQUEST_CODE_LIVE = 1009;
    public final static int REQUEST_CODE_SETTING = 1000;

    /**
     * Id of the user whose avatar is currently loaded; starts at 0 so the first user found always
     * triggers a load.
     */
    private long mUserId;

    /**
     * A force-logout broadcast only drops the cached user; the avatar and id are refreshed the
     * next time getUserInfo runs in onResume.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mUser = null;
        }
    };
    private DollTreasureOpenView mDollTreasureOpenView;
    private a mDollStatusHandler;
    /**
     * Invite count from the last sign list response, used when the sign dialog is dismissed to
     * decide whether to offer the invite dialog.
     */
    private int invite_left;
    /**
     * Set once the server reports today's sign-in as done, which makes later getSignList calls
     * return without a request until a logout event clears it.
     */
    private boolean isSigned;
    /**
     * True until a user config response has been handled, and set back to true on logout so the
     * next login fetches config again.
     */
    private boolean needUserConfig = true;
    /**
     * First-charge page held back because another start-up page was shown first; it is shown later
     * from onResume or on a start_up_dismiss event, then cleared so it appears only once.
     */
    private String firstChargeUrl = null;
    private ImageView ivSign;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must stay paired with the unregister in onDestroy, otherwise EventBus keeps a reference
        // to the finished activity.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest launch rather than
        // the one that first created the activity.
        setIntent(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initView() {
        iv_avatar = $(R.id.iv_avatar);
        iv_setting = $(R.id.iv_setting);
        mGlobalGiftView = $(R.id.doll_global_view);

        iv_avatar.setOnClickListener(this);
        iv_setting.setOnClickListener(this);

        // The tag of ivSign holds the pending sign list response; a non-null tag means the user
        // has not signed today and the icon may be shown.
        ivSign = (ImageView) findViewById(R.id.iv_sign);
        ivSign.setVisibility(View.GONE);
        ivSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With cached data the dialog opens at once; without it, the click only fetches
                // the list, and the icon stays hidden until that response arrives.
                Object tag = ivSign.getTag();
                if (tag != null) {
                    DollSignDialog dollSignDialog = new DollSignDialog(getActivity());
                    dollSignDialog.show();
                    dollSignDialog.bindData((qsbk.app.core.net.b.a) tag);
                } else {
                    getSignList();
                }
            }
        });

        findViewById(R.id.iv_logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        mFrameAnimView = $(R.id.frame_anim_view);
        flTreasure = $(R.id.fl_treasure);
        tvCountDown = $(R.id.tv_count_down);
        // Tapping the animated chest sends the open request; openTreasure disables this view while
        // the request is running.
        mFrameAnimView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTreasure();
            }
        });
    }

    /**
     * Re-reads the user and reloads the avatar only when the id differs from the one already
     * shown, so a resume with the same account does not refetch the image; with no user the avatar
     * is reset.
     */
    private void getUserInfo() {
        mUser = a_2.getInstance().getUser();
        if (mUser != null) {
            if (mUserId != mUser.getOriginId()) {
                b_2.loadAvatar(iv_avatar, mUser.headurl);
                mUserId = mUser.getOriginId();
            }
        } else {
            b_2.loadAvatar(iv_avatar, null);
        }
    }

    @Override
    protected void initData() {
        // After a recreation the fragment manager restores the existing fragment, so adding again
        // would stack a second list in the container.
        if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
            // The tag is what onActivityResult later uses to find this fragment and forward
            // results to it.
            getSupportFragmentManager().beginTransaction().add(R.id.container, new MainFragment(), mDollListTag).commitAllowingStateLoss();
        }

        // Version check and cleanup are delayed 1.5 seconds so they do not compete with the first
        // layout of the screen.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                //检测app是否需要更新
                b_2.checkVersionUpdate(MainActivity.this, false);
                b_2.clearOriginRecordVideo();
            }
        }, 1500);
        IntentFilter filter = new IntentFilter();
        filter.addAction("qsbk.app.FORCE_LOGOUT");
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter);

        // The handler is attached to this activity before any listener or connect call, and
        // onDestroy undoes this in reverse order.
        mDollStatusHandler = a.create();
        mDollStatusHandler.attach(this);
        mDollStatusHandler.setOnMessageListener(new b.a() {
            @Override
            public void onReceiveMessage(Object message) {
                // Each message is cast to ag to read its type, then cast again to the concrete
                // class that matches that type; types other than 91 and 201 are ignored.
                ag webSocketMessage = (ag) message;
                switch (webSocketMessage.getMessageType()) {
                    case 91:
                        showDollGlobalGift((ac) message);
                        break;
                    case 201:
                        d anchorStatusMessage = (d) message;
                        // Anchor status is rebroadcast as a plain map so any subscriber can react;
                        // onEventMessage here receives it too but no branch matches doll_status.
                        Map<String, Object> event = new HashMap<>();
                        event.put("type", "doll_status");
                        event.put("anchor_id", anchorStatusMessage.getAnchorId());
                        event.put("status", anchorStatusMessage.getStatus());
                        EventBus.getDefault().post(event);
                        break;
                }
            }

            @Override
            public void onConnect() {
                //websocket连接成功，重置重试时长
                mRetryCount = 0;
            }

            @Override
            public void onDisconnect(int code, String reason) {
                doReconnect();
            }

            @Override
            public void onError(Exception ex) {
                doReconnect();
            }
        });
        mDollStatusHandler.connect();
        // Frames come from the doll_treasure assets folder, loop with an 800 ms pause, and keep
        // the last frame after each pass.
        mFrameAnimView.setFillAfter(true);
        mFrameAnimView.setFramesInAssets("doll_treasure");
        mFrameAnimView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mFrameAnimView.loopDelay(800);
    }

    /**
     * Runs after a back-off delay; it gives up if the activity is gone, connects only if the
     * socket is still down, and if the network is unavailable schedules another attempt through
     * doReconnect.
     */
    private final Runnable mReconnectRunnable = new Runnable() {

        @Override
        public void run() {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity != null && !activity.isFinishing()) {
                if (q.getInstance().isNetworkAvailable()) {
                    if (!mDollStatusHandler.isConnected()) {
                        mDollStatusHandler.connect();
                    }
                } else {
                    doReconnect();
                }
            }
        }
    };

    /**
     * The delay grows by one second per attempt and stops at five, so retries wait 1, 2, 3, 4, 5
     * seconds, then 5 seconds each time until onConnect resets the count.
     */
    private void doReconnect() {
        if (!mDollStatusHandler.isConnected()) {
            if (mRetryCount < 5) {
                mRetryCount++;
            }
            n.d(TAG, "websocket retry connect " + mRetryCount);
            postDelayed(mReconnectRunnable, mRetryCount * 1000);
        }
    }

    private int mRetryCount;

    private User mUser;
    private SimpleDraweeView iv_avatar;
    private ImageView iv_setting;
    private TextView tvCountDown;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_avatar:
                b_2.toUserPage(this, mUser);
                break;
            case R.id.iv_setting:
                // Opening settings clears the unread dot; onLoadMessageUnreadData shows it again
                // only if the server still reports unread items.
                View unread = findViewById(R.id.view_unread);
                unread.setVisibility(View.GONE);
                b_2.toSetting(this, REQUEST_CODE_SETTING);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded by tag so the doll list fragment can handle request codes it
        // started through the activity.
        Fragment fg = getSupportFragmentManager().findFragmentByTag(mDollListTag);
        if (fg != null) {
            fg.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Time of the last back press, compared against a 2000 ms window for double-press exit.
     */
    private long firstClickTime = 0;

    private String mDollListTag = "doll_list";

    @Override
    protected void onResume() {
        super.onResume();
        getUserInfo();
        // A logged-out user leaves the screen: setting firstClickTime to now makes the following
        // onBackPressed fall straight into its exit branch, for example a difference of 0 ms is
        // below the 2000 ms window.
        if (!b_2.isLogin()) {
            firstClickTime = System.currentTimeMillis();
            onBackPressed();
        } else {
            // User config is fetched only while needed and no newcomer gift count is stored;
            // otherwise a deferred first-charge page is shown if the user has not charged and the
            // doll record flag is set.
            if (needUserConfig && !u.instance().contains("doll_new_comer_gift")) {
                requestUserConfig();
            } else {
                if (u.instance().getInt("first_charge", 0) == 0 && !TextUtils.isEmpty(firstChargeUrl) && AppController.getInstance().getDollRecord()) {
                    new LiveStartUpDialog(getActivity(), firstChargeUrl).show();
                    firstChargeUrl = null;
                }
            }
            // Unread counts are loaded after 500 ms and push binding plus config refresh after 5
            // seconds, keeping network work off the resume path itself.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    onLoadMessageUnreadData();
                }
            }, 500);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    qsbk.app.doll.receiver.PushHelper.toBindPushIfNot();
                    f.instance().updateConfigInfo();
                }
            }, 5000);
            // Runs on every resume; loginTencent skips the login when the ILive manager already
            // reports a session.
            loginTencent(a_2.getInstance().getUserSig());
            // Restarts the chest animation that onPause stopped, but only if the chest is
            // currently shown.
            if (mFrameAnimView.getVisibility() == View.VISIBLE && !mFrameAnimView.isPlaying()) {
                mFrameAnimView.play();
            }
        }
    }

    /**
     * An empty signature triggers a fetch whose success calls this method again with the new
     * value; a failed login waits 500 ms and fetches a fresh signature, so failures keep retrying
     * through the same loop.
     */
    private void loginTencent(String userSig) {
        if (TextUtils.isEmpty(userSig)) {
            requestTencentSig();
        } else {
            if (!ILiveLoginManager.getInstance().isLogin()) {
                // The user's origin id is used as the login identifier, so mUser must already be
                // set by getUserInfo.
                ILiveLoginManager.getInstance().iLiveLogin(String.valueOf(mUser.getOriginId()), userSig, new ILiveCallBack() {
                    @Override
                    public void onSuccess(Object data) {
                        n.d("Tencent", "login success !");
                    }

                    @Override
                    public void onError(String module, int errCode, String errMsg) {
                        n.d("Tencent", module + "|login fail " + errCode + " " + errMsg);
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                requestTencentSig();
                            }
                        }, 500);
                    }
                });
            }
        }
    }


    private void requestTencentSig() {
        qsbk.app.core.net.b_2.getInstance().get("https://api.claw.example/v1/doll/usersig", new qsbk.app.core.net.a_2() {
            @Override
            public void onSuccess(JSONObject response) {
                // The signature is stored before logging in so later resumes can reuse it without
                // another request.
                String userSig = response.optString("usersig");
                a_2.getInstance().setUserSig(userSig);
                loginTencent(userSig);
            }
        }, "get_user_sig", true);
    }

    /**
     * Gifts arriving while the screen is not resumed are dropped rather than queued.
     */
    private void showDollGlobalGift(ac globalGiftMessage) {
        if (isOnResume) {
            mGlobalGiftView.addGlobalGift(globalGiftMessage);
        }
    }

    private GlobalGiftView mGlobalGiftView;

    private void onLoadMessageUnreadData() {
        if (b_2.isLogin()) {
            qsbk.app.core.net.b_2.getInstance().get("https://api.claw.example/v1/doll/notice/unread", new qsbk.app.core.net.a_2() {
                @Override
                public void onSuccess(JSONObject response) {
                    final int count = response.optInt("count");
                    final int coupon_count = response.optInt("coupon_count");
                    final int coupon_unread_count = response.optInt("coupon_unread_count");
                    u.instance().putInt("message_unread", count);
                    u.instance().putInt("coupon_count", coupon_count);
                    u.instance().putInt("coupon_unread_count", coupon_unread_count);
                    // Only the message count and unread coupon count light the dot; the total
                    // coupon count is stored but never shown here.
                    if (count > 0 || coupon_unread_count > 0) {
                        View unread = findViewById(R.id.view_unread);
                        unread.setVisibility(View.VISIBLE);
                    }
                }
            }, "message_unread", true);
        }
    }

    private void requestUserConfig() {
        qsbk.app.core.net.b_2.getInstance().get("https://api.claw.example/v1/doll/user/config", new qsbk.app.core.net.a_2() {
            @Override
            public void onSuccess(JSONObject responseJson) {
                int isNewUser = responseJson.optInt("new_user");
                int dollRecord = responseJson.optInt("doll_record");
                int firstCharge = responseJson.optInt("first_charge");
                String chargeUrl = responseJson.optString("first_charge_url");
                String chargeHintNew = responseJson.optString("charge_hint_new");
                String chargeHintMonth = responseJson.optString("charge_hint_month");
                int chargeHintMin = responseJson.optInt("charge_hint_min");
                // The start-up page is limited to once per day by storing the day of the month it
                // was last shown and comparing it with today's.
                int day = u.instance().getInt("start_up_dialog_show_day", 0);
                int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                JSONObject appOpen = responseJson.optJSONObject("app_open");
                String url = null;
                if (appOpen != null) {
                    url = appOpen.optString("url");
                    // An impression value of 0 clears the stored day, so the page shows again
                    // whenever a url is present.
                    if (appOpen.optInt("impression") == 0) {
                        u.instance().removeKey("start_up_dialog_show_day");
                        day = 0;
                    }
                }

                // Stored before the first-charge check below, because the deferred display in
                // onResume and start_up_dismiss reads this flag.
                AppController.getInstance().setDollRecord(dollRecord == 1);

                if (!TextUtils.isEmpty(url) && day != today) {
                    new LiveStartUpDialog(getActivity(), url).show();
                    u.instance().putInt("start_up_dialog_show_day", today);
                }

                // If a start-up page is also being shown, or the user is new without a doll
                // record, the first-charge page is kept in firstChargeUrl instead of opening a
                // second dialog now.
                if (firstCharge == 0 && !TextUtils.isEmpty(chargeUrl)) {
                    if (TextUtils.isEmpty(url) && (isNewUser == 0 || dollRecord == 1)) {
                        new LiveStartUpDialog(getActivity(), chargeUrl).show();
                    } else {
                        firstChargeUrl = chargeUrl;
                    }
                }

                // Cleared only after a successful response, so a failed request is retried on the
                // next resume.
                needUserConfig = false;
                u.instance().putInt("first_charge", firstCharge);
                u.instance().putInt("charge_hint_min", chargeHintMin);
                u.instance().putString("charge_hint_new", chargeHintNew);
                u.instance().putString("charge_hint_month", chargeHintMonth);
            }
        }, "doll_user_config", true);
    }

    /**
     * Views are restored only if their tag says they have content; the chest shows either the
     * countdown frame or the animation, never both, because showTreasure tags just one of them.
     */
    public void setSignViewVisibility(int visibility) {
        if (ivSign.getTag() != null) {
            ivSign.setVisibility(visibility);
        }
        if (flTreasure.getTag() != null) {
            flTreasure.setVisibility(visibility);
        } else if (mFrameAnimView.getTag() != null) {
            mFrameAnimView.setVisibility(visibility);
            if (visibility == View.VISIBLE && !mFrameAnimView.isPlaying()) {
                mFrameAnimView.play();
            }
        }
    }

    /**
     * Called once the doll list has data, so sign-in and treasure state load after the main
     * content.
     */
    public void onDollListLoaded() {
        getSignList();
        getTreasure();
    }

    public void getSignList() {
        // Returns early when sign data is already cached or today's sign-in is done, which avoids
        // repeated requests from successive list loads.
        if (ivSign.getTag() != null || isSigned) {
            return;
        }
        // The newcomer gift dialog appears at most once: both keys are removed whether or not the
        // count was positive.
        if (u.instance().contains("doll_new_comer_gift")) {
            int count = u.instance().getInt("doll_new_comer_gift", 0);
            if (count > 0) {
                DollNewComerGiftDialog dialog = new DollNewComerGiftDialog(getActivity());
                dialog.bindData(count, u.instance().getString("doll_new_comer_gift_msg", ""));
                dialog.show();
            }
            u.instance().removeKey("doll_new_comer_gift");
            u.instance().removeKey("doll_new_comer_gift_msg");
        }
        qsbk.app.core.net.b_2.getInstance().get("https://api.claw.example/v1/doll/sign/list", new qsbk.app.core.net.a_2() {
            @Override
            public void onSuccess(qsbk.app.core.net.b.a responseData) {
                // When not yet signed, the whole response is kept in the tag so the click handler
                // can bind it without another request.
                isSigned = responseData.getSimpleDataInt("is_sign") == 1;
                if (isSigned) {
                    ivSign.setVisibility(View.GONE);
                } else {
                    ivSign.setTag(responseData);
                    ivSign.setVisibility(View.VISIBLE);
                }
                invite_left = responseData.getSimpleDataInt("invite_left");
            }
        }, "get_sign_list", true);
    }

    private CountDownTimer mTreasureCountDownTimer;
    private FrameLayout flTreasure;

    public void getTreasure() {
        qsbk.app.core.net.b_2.getInstance().get("https://api.claw.example/v1/doll/get/treasure", new qsbk.app.core.net.a_2() {
            @Override
            public void onSuccess(qsbk.app.core.net.b.a responseData) {
                // A countdown of 0 means the chest can be opened now; a positive value is the
                // number of seconds until it can.
                long countdown = responseData.getSimpleDataInt("countdown");
                showTreasure(countdown);
            }
        }, "get_treasure", true);
    }


    /**
     * Switches the chest between its openable animation (countdown 0) and the timer frame
     * (countdown above 0), tagging whichever is active so setSignViewVisibility can restore it.
     */
    private void showTreasure(long countdown) {
        if (countdown == 0) {
            mFrameAnimView.setVisibility(View.VISIBLE);
            mFrameAnimView.setTag("visible");
            if (!mFrameAnimView.isPlaying()) {
                mFrameAnimView.play();
            }
        } else {
            mFrameAnimView.stop();
            mFrameAnimView.setVisibility(View.GONE);
            mFrameAnimView.setTag(null);
        }
        flTreasure.setVisibility(countdown > 0 ? View.VISIBLE : View.GONE);
        flTreasure.setTag(countdown > 0 ? "visible" : null);
        // Any running timer is cancelled first so two timers never write to the same text view or
        // both fire onFinish.
        if (mTreasureCountDownTimer != null) {
            mTreasureCountDownTimer.cancel();
        }
        if (countdown > 0) {
            // Ticks every 500 ms so the shown seconds change on time even when a tick arrives
            // late.
            mTreasureCountDownTimer = new CountDownTimer(countdown * 1000, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Formats the remaining seconds as hh:mm:ss with zero padding, for example
                    // 3725 s gives 1 hour, 125 % 60... precisely 3725 / 3600 = 1, (3725 % 3600) /
                    // 60 = 2 and 3725 % 60 = 5, shown as 01:02:05.
                    long time = millisUntilFinished / 1000;
                    StringBuilder format = new StringBuilder();
                    if (time / 3600 < 10) {
                        format.append("0");
                    }
                    format.append(time / 3600).append(":");
                    if ((time % 3600) / 60 < 10) {
                        format.append("0");
                    }
                    format.append((time % 3600) / 60).append(":");
                    if (time % 60 < 10) {
                        format.append("0");
                    }
                    format.append(time % 60);
                    tvCountDown.setText(format.toString());
                }

                @Override
                public void onFinish() {
                    // Shows the openable chest at once, then asks the server again in case its
                    // countdown differs from the local timer.
                    showTreasure(0);
                    getTreasure();
                }
            };
            mTreasureCountDownTimer.start();
        }
    }

    public void openTreasure() {
        qsbk.app.core.net.b_2.getInstance().post("https://api.claw.example/v1/doll/open/treasure", new qsbk.app.core.net.a_2() {
            @Override
            public void onPreExecute() {
                // The chest is disabled for the request's lifetime so repeated taps cannot send
                // several open requests; onFinished re-enables it.
                mFrameAnimView.setEnabled(false);
            }

            @Override
            public void onSuccess(qsbk.app.core.net.b.a responseData) {
                az treasure = responseData.getResponse(new TypeToken<az>() {
                });
                // The response's next duration restarts the countdown, or keeps the chest openable
                // when it is 0.
                showTreasure(treasure.next_duration);
                // The open-result view is inflated from its stub on first use only, then reused
                // for every later opening.
                if (mDollTreasureOpenView == null) {
                    ViewStub stub = (ViewStub) findViewById(R.id.stub_treasure);
                    if (stub != null) {
                        mDollTreasureOpenView = (DollTreasureOpenView) stub.inflate();
                    }
                }
                mDollTreasureOpenView.bind(treasure);
            }

            @Override
            public void onFinished() {
                mFrameAnimView.setEnabled(true);
            }

            @Override
            public void onFailed(int flag, String errorMsg) {
                // A negative flag triggers a treasure refresh so the chest shows the server's
                // current state instead of staying openable.
                if (flag < 0) {
                    getTreasure();
                }
            }
        }, "open_treasure");
    }

    private FrameAnimationView mFrameAnimView;

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the frame loop while the screen is hidden; onResume and setSignViewVisibility
        // restart it.
        mFrameAnimView.stop();
    }

    /**
     * Receives every map event posted on EventBus, including ones this activity posts itself, and
     * branches on the case-insensitive type entry.
     */
    @Subscribe
    public void onEventMessage(Map<String, Object> event) {
        String type = (String) event.get("type");

        if ("sign_success".equalsIgnoreCase(type)) {
            if (ivSign != null) {
                ivSign.setTag(null);
                ivSign.setVisibility(View.GONE);
            }
        } else if ("logout".equalsIgnoreCase(type)) {
            // Logout resets sign-in, start-up day and doll record state and marks config as
            // needed, so the next login goes through the full first-run checks again.
            isSigned = false;
            if (ivSign != null) {
                ivSign.setTag(null);
                ivSign.setVisibility(View.GONE);
            }
            u.instance().removeKey("start_up_dialog_show_day");
            AppController.getInstance().setDollRecord(false);
            needUserConfig = true;
        } else if ("switch_env".equalsIgnoreCase(type)) {
            // Only disconnects; no reconnect is scheduled from here, since reconnects are started
            // by the socket's disconnect and error callbacks.
            mDollStatusHandler.disconnect();
        } else if ("start_up_dismiss".equalsIgnoreCase(type)) {
            if (u.instance().getInt("first_charge", 0) == 0 && !TextUtils.isEmpty(firstChargeUrl) && AppController.getInstance().getDollRecord()) {
                new LiveStartUpDialog(getActivity(), firstChargeUrl).show();
                firstChargeUrl = null;
            }
        } else if ("sign_dismiss".equalsIgnoreCase(type) && invite_left > 0) {
            new DollInviteDialog(getActivity(), invite_left).show();
        }
    }

    @Override
    public void onBackPressed() {
        // An open treasure result is closed through its own click handling first, so back
        // dismisses the overlay instead of starting the exit sequence.
        if (mDollTreasureOpenView != null && mDollTreasureOpenView.getVisibility() == View.VISIBLE) {
            mDollTreasureOpenView.doOnClick();
            return;
        }
        long nowTime = System.currentTimeMillis();
        // The first press only shows a hint and records the time; a second press within 2000 ms
        // exits.
        if (nowTime - firstClickTime > 2000) {
            qsbk.app.core.utils.ac.Short(getString(R.string.main_press_once_moce_quit));
            firstClickTime = nowTime;
        } else {
            // Image memory caches are cleared and stats reported before exiting, and the exit
            // itself waits 500 ms.
            Fresco.getImagePipeline().clearMemoryCaches();
            com.qiushibaike.statsdk.i.forceReport(this);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A pending restart ends the whole process; otherwise only this activity
                    // finishes.
                    if (qsbk.app.core.utils.b_2.getInstance().isRestart()) {
                        System.exit(0);
                    } else {
                        System.gc();
                        finish();
                    }
                }
            }, 500);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown mirrors setup: the receiver, gift view, socket handler and EventBus
        // registration are released, and any running countdown is cancelled so its callbacks
        // cannot reach the destroyed views.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        mGlobalGiftView.releaseResource();
        // The socket is disconnected before the handler is detached from the activity.
        mDollStatusHandler.disconnect();
        mDollStatusHandler.detach();
        EventBus.getDefault().unregister(this);
        if (mTreasureCountDownTimer != null) {
            mTreasureCountDownTimer.cancel();
        }
    }

    @Override
    protected boolean isNeedImmersiveStatusBar() {
        return true;
    }

    @Override
    protected int getImmersiveStatusBarColor() {
        return R.color.color_primary;
    }
}
