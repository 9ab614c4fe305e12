/*
 * Shows the end-of-live dialog for a viewer: the anchor's avatar and name from the given User,
 * plus follow and followed buttons that this class toggles. initView wires the views and click
 * handlers, and initData fills them in. A follow tap either sends a logged-out user to login, or
 * flips the buttons at once and posts a follow request, undoing the switch if the request fails.
 * The liveUser field feeds the display, the request parameters and the follow flag.
 */
package qsbk.app.doll.widget;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.model.User;
import qsbk.app.core.net.a_2;
import qsbk.app.core.utils.ac;
import qsbk.app.core.utils.ad;
import qsbk.app.core.utils.b_2;
import qsbk.app.doll.R;

public class LivePullEndDialog extends LiveEndDialog {
    private Button btnFollowed;
    private Button btnFollow;
    private ImageView iv_avatar;
    private TextView tv_name;
    private User liveUser;

    public LivePullEndDialog(Context context, User liveUser, View.OnClickListener listener, long fansCount) {
        super(context, listener);
        this.liveUser = liveUser;
    }

    @Override
    protected void initView() {
        super.initView();
        // Every show/hide method and showAnchor dereferences these fields, so calling any of them
        // before initView throws a NullPointerException.
        btnFollowed = (Button) findViewById(R.id.btn_followed);
        btnFollow = (Button) findViewById(R.id.btn_follow);
        iv_avatar = (ImageView) findViewById(R.id.iv_avatar);
        tv_name = (TextView) findViewById(R.id.name);
        btnFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doFollowAnchor();
            }
        });
        //直播结束 禁止点击头像
        iv_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    @Override
    protected void initData() {
        // Without a user, the avatar and name keep whatever visibility the layout gives them.
        if (liveUser != null) {
            showAnchor(liveUser.headurl, liveUser.name);
        }
        // Both follow buttons start hidden, so neither shows until a caller runs showFollowBtn or
        // showFollowedBtn.
        hideFollowBtn();
        hideFollowedBtn();
        // 65dp is converted to pixels for the screen density before it becomes the confirm
        // button's top margin.
        ajustConfirmTopDist(ad.dp2Px(65));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.doll_pull_end_dialog;
    }

    private void doFollowAnchor() {
        if (!b_2.getInstance().getUserInfoProvider().isLogin()) {
            // The login screen is opened with request code 1001; context must be an Activity here,
            // or the cast throws ClassCastException.
            b_2.getInstance().getUserInfoProvider().toLogin((Activity) context, 1001);
        } else {
            // The buttons and the follow state switch before the request returns; onFailed switches
            // them back and shows the server's error message.
            hideFollowBtn();
            showFollowedBtn();
            liveUser.is_follow = true;
            qsbk.app.core.net.b_2.getInstance().post(String.format("https://api.example/v1/doll/user/%s/follow", liveUser.getOriginId()), new a_2() {
                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("f_source", liveUser.getOrigin() + "");
                    params.put("f_uid", liveUser.getOriginId() + "");
                    return params;
                }

                @Override
                public void onFailed(int code, String errorMsg) {
                    // Because is_follow was set to true just before the request, toggling it here
                    // restores false.
                    liveUser.is_follow = !liveUser.is_follow;
                    showFollowBtn();
                    hideFollowedBtn();
                    ac.Short(errorMsg);
                }
            }, "follow", true);
        }
    }

    public void showFollowBtn() {
        btnFollow.setVisibility(View.VISIBLE);
    }

    public void hideFollowBtn() {
        btnFollow.setVisibility(View.GONE);
    }

    public void showFollowedBtn() {
        btnFollowed.setVisibility(View.VISIBLE);
    }

    public void hideFollowedBtn() {
        btnFollowed.setVisibility(View.GONE);
    }

    public void ajustConfirmTopDist(int dist) {
        // btnConfirm's parent must be a LinearLayout, or this cast fails. The params object is
        // changed in place, so the new margin shows at the next layout pass.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) btnConfirm.getLayoutParams();
        lp.topMargin = dist;
    }

    public void showAnchor(String headurl, String name) {
        iv_avatar.setVisibility(View.VISIBLE);
        tv_name.setVisibility(View.VISIBLE);
        b_2.getInstance().getImageProvider().loadAvatar(iv_avatar, headurl, true);
        tv_name.setText(name);
    }
}
