/*
 * Runs one doll's room. It mounts the catch-history fragment, fills the title and share data from
 * the doll list, sends catch requests and ends the room on an offline status. The live user from
 * LiveBaseActivity ties these together: its origin id picks the doll out of the list, goes into
 * the catch parameters and is matched against incoming "doll_status" events. Bus events arrive
 * only between the register in initData and the unregister in onDestroy.
 */
package qsbk.app.doll.ui;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.model.User;
import qsbk.app.core.net.a_2;
import qsbk.app.core.net.b_2;
import qsbk.app.core.utils.ac;
import qsbk.app.doll.R;
import qsbk.app.doll.model.DollRound;
import qsbk.app.doll.model.c;
import qsbk.app.doll.share.BaseShareActivity;
import qsbk.app.doll.share.ShareActivity;
import qsbk.app.doll.widget.DollCatchDialog;
import qsbk.app.doll.widget.DollCatchFailedSendCoinDialog;
import qsbk.app.doll.widget.DollFreeCatchDialog;
import qsbk.app.doll.widget.DollHistoryFragment;
import qsbk.app.doll.widget.DollRichHelpDialog;
import qsbk.app.doll.widget.LivePullEndDialog;

/**
 * The room of one doll: its catch history and the catch button.
 */
public class LivePullActivity extends LiveBaseActivity implements View.OnClickListener {

    /**
     * Filled in place by loadAnchor's callback, so the instance the share button sends carries
     * whatever that callback has set by the time of the tap.
     */
    private final CommonVideo mVideo = new CommonVideo();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_live_pull;
    }

    @Override
    protected void initView() {
        setUp();
        $(R.id.btn_catch).setOnClickListener(this);
        $(R.id.btn_free_catch).setOnClickListener(this);
        $(R.id.btn_rich_help).setOnClickListener(this);
        $(R.id.btn_share).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        ((TextView) $(R.id.tv_title)).setText("娃娃房间 " + getLiveUser().getOriginId());
        // After a recreation the fragment manager restores the history fragment itself; adding
        // only when the container is empty keeps a second copy from being stacked on it.
        if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new DollHistoryFragment()).commit();
        }
        EventBus.getDefault().register(this);
        loadAnchor();
    }

    // The live user is only an id in the extras: its name and picture come from the doll list.
    private void loadAnchor() {
        b_2.getInstance().get("https://api.claw.example/v1/doll/list", new a_2() {
            @Override
            public void onSuccess(qsbk.app.core.net.b.a response) {
                List<MainFragment.Doll> dolls = response.getResponse("dolls", new TypeToken<List<MainFragment.Doll>>() {
                });
                // The null check sits in the loop condition, so a response without "dolls" skips
                // the loop. There is no break, so if several entries share the id, the last one
                // wins.
                for (int i = 0; dolls != null && i < dolls.size(); i++) {
                    // Compares with getLiveUser().getOriginId(), the same id that the catch
                    // request and the status events use.
                    if (dolls.get(i).id == getLiveUser().getOriginId()) {
                        getLiveUser().name = dolls.get(i).name;
                        getLiveUser().headurl = dolls.get(i).pic;
                        ((TextView) $(R.id.tv_title)).setText(getLiveUser().name);
                        mVideo.share = dolls.get(i).share;
                        mVideo.thumbnail_url = dolls.get(i).pic;
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_catch:
                doCatch();
                break;
            case R.id.btn_free_catch:
                new DollFreeCatchDialog(this).show();
                break;
            case R.id.btn_rich_help:
                new DollRichHelpDialog(this).show();
                break;
            case R.id.btn_share:
                // ShareActivity closes at once while the doll list has not given the room's share.
                startActivity(new Intent(this, ShareActivity.class).putExtra("video", mVideo).putExtra("from", BaseShareActivity.LIVE));
                break;
        }
    }

    private void doCatch() {
        b_2.getInstance().post("https://api.claw.example/v1/doll/catch", new a_2() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("id", String.valueOf(getLiveUser().getOriginId()));
                params.put("source", String.valueOf(getLiveUser().getOrigin()));
                return params;
            }

            @Override
            public void onSuccess(qsbk.app.core.net.b.a response) {
                // The round id is stored before the outcome is checked, so a failed catch also
                // records its round.
                DollRound.setRoundId(response.getParent().optLong("round_id"));
                // A caught value of 1 opens the win dialog with the prize name, picture, detail
                // and transform type; any other value looks for a "send_coin" object instead.
                if (response.getSimpleDataInt("caught") == 1) {
                    DollCatchDialog.launch(getActivity(), response.getSimpleDataStr("name"), response.getSimpleDataStr("pic"),
                            response.getSimpleDataStr("detail"), response.getSimpleDataInt("transform_type"), null);
                } else {
                    c item = response.getResponse("send_coin", new TypeToken<c>() {
                    });
                    // No dialog opens when the response has no "send_coin" entry.
                    if (item != null) {
                        new DollCatchFailedSendCoinDialog(getActivity(), item).show();
                    }
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                ac.Short(msg);
            }
        }, "doll_catch", true);
    }

    @Subscribe
    public void onEventMessage(Map<String, Object> event) {
        // Every Map event on the bus reaches this method. Only "doll_status" is handled, and not
        // while the activity is finishing, so no dialog opens on a closing window.
        if (!"doll_status".equals(event.get("type")) || isFinishing()) {
            return;
        }
        User liveUser = getLiveUser();
        // The fields arrive as untyped Objects. The instanceof checks let a missing or non-numeric
        // field simply fail to match instead of throwing; for example, an anchor_id of 42 sent as
        // an Integer still compares equal to a long 42.
        Object anchorId = event.get("anchor_id");
        Object status = event.get("status");
        // Status 2: the doll's machine went offline, so the room ends.
        if (anchorId instanceof Number && ((Number) anchorId).longValue() == liveUser.getOriginId()
                && status instanceof Number && ((Number) status).intValue() == 2) {
            // The dialog's click listener finishes this activity, so leaving the room goes through
            // the dialog's button.
            LivePullEndDialog dialog = new LivePullEndDialog(this, liveUser, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            }, 0);
            dialog.show();
            // is_follow is not set anywhere in this activity, so the button depends on whatever
            // value the User holds.
            if (!liveUser.is_follow) {
                dialog.showFollowBtn();
            }
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
