/*
 * Shows the app version, build time, device id, account origin and channel on one label, and
 * provides two gestures that open NetworkConfigActivity: ten quick taps on the version label, or
 * three quick multi-finger taps on the logo. Each gesture keeps its own count, start time and
 * last-tap time and uses the same rule. A tap more than 500 ms after the previous one, or more
 * than 5 s after the run began, restarts the count at one.
 */
package qsbk.app.doll.ui;

import android.content.Intent;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import qsbk.app.core.model.User;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.b_2;
import qsbk.app.core.utils.i;
import qsbk.app.doll.R;

public class SettingAboutActivity extends BaseActivity {
    private TextView tvVersion;
    private int versionClickTimes = 0;
    private long versionLastClickTime = 0;
    private long versionStartClickTime = 0;

    private int mClickTimes = 0;
    private long mLastClickTime = 0;
    private long mStartClickTime = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting_about;
    }

    @Override
    protected void initView() {
        setUp();
        tvVersion = $(R.id.tv_version);
        //5秒内连续快速点击版本号10次，进入网络配置
        tvVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();
                versionClickTimes++;

                if (versionClickTimes == 1) {
                    versionStartClickTime = currentTime;
                }

                // The first ever tap also lands here because the last time starts at 0. Taps every
                // 400 ms reach the tenth at 3,600 ms and open the screen; one gap of 600 ms
                // restarts the count.
                if (currentTime - versionLastClickTime > 500 || currentTime - versionStartClickTime > 5000) {
                    versionClickTimes = 1;
                    versionStartClickTime = currentTime;
                }

                if (versionClickTimes >= 10) {
                    // Reset to 0 so the next tap starts a fresh run.
                    versionClickTimes = 0;
                    startActivity(new Intent(getActivity(), NetworkConfigActivity.class));
                }
                versionLastClickTime = currentTime;
            }
        });

        tvVersion.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                b_2.copyToClipboard(getActivity(), tvVersion.getText().toString());
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        //5秒内多指连续快速点击logo 3次，进入网络配置
        findViewById(R.id.iv_logo).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionevent) {
                // A single finger is ignored. Only a second or later finger landing
                // (ACTION_POINTER_DOWN) counts as a tap.
                if (motionevent.getPointerCount() >= 2) {
                    if (MotionEventCompat.getActionMasked(motionevent) == MotionEvent.ACTION_POINTER_DOWN) {
                        long currentTime = System.currentTimeMillis();
                        mClickTimes++;

                        if (mClickTimes == 1) {
                            mStartClickTime = currentTime;
                        }

                        if (currentTime - mLastClickTime > 500 || currentTime - mStartClickTime > 5000) {
                            mClickTimes = 1;
                            mStartClickTime = currentTime;
                        }

                        if (mClickTimes >= 3) {
                            mClickTimes = 0;
                            startActivity(new Intent(getActivity(), NetworkConfigActivity.class));
                        }
                        mLastClickTime = currentTime;
                    }
                }
                // Every touch on the logo is consumed, including the ones that are not counted.
                return true;
            }
        });
    }

    @Override
    protected void initData() {
        String version = i.getAppVersion() + "(Build " + i.getAPPVersionCode() + ")";
        String buildTime = i.getBuildTime();
        String channel = i.getChannel();
        StringBuffer sb = new StringBuffer();
        sb.append("V ").append(version);
        // No separator is added between the build time and the device id. The label reads "V
        // version(Build code)", a newline, then build time and device id, "_originId_origin" only
        // when a user is present, and "_channel".
        sb.append("\n").append(buildTime).append(i.getDeviceId());
        User user = qsbk.app.doll.a_2.getInstance().getUser();
        if (user != null) {
            sb.append("_").append(user.getOriginId()).append("_").append(user.getOrigin());
        }
        sb.append("_").append(channel);
        tvVersion.setText(sb.toString());
    }
}
