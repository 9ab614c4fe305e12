/*
 * Shows the dolls in a two-column grid fed by the doll-list request and keeps each cell's status
 * text in step with "doll_status" bus events. mDolls is the one list that both the adapter and the
 * event handler read, so every change goes through it and is followed by a notify call. The
 * fragment registers on EventBus in onCreate and unregisters in onDestroy. A "logout" event sets a
 * flag that makes the next resume after a new sign-in load the list again. Scroll state and the
 * end of loading are passed to the host only when it is MainActivity.
 */
package qsbk.app.doll.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import qsbk.app.core.ui.base.BaseFragment;
import qsbk.app.doll.R;
import qsbk.app.doll.b_2;

/**
 * The doll list of the main screen. A tap enters the doll's room; "doll_status" events change a
 * doll's status in place.
 */
public class MainFragment extends BaseFragment {

    /**
     * The Gson model of one entry in the "dolls" array: id and source become the room's extras,
     * and status picks the label in getStatusText.
     */
    public static class Doll {
        public long id;
        public long source;
        public String name;
        public String pic;
        public int price;
        public int status;
        public qsbk.app.core.model.Share share;
    }

    private RecyclerView mRecyclerView;
    /**
     * The list is final and is only cleared and refilled, never replaced, so the adapter and the
     * event handler always see the same list.
     */
    private final ArrayList<Doll> mDolls = new ArrayList<>();
    private DollAdapter mAdapter;
    /**
     * Set by a "logout" event and cleared only when onResume reloads after a new sign-in.
     */
    private boolean mReloadOnLogin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration comes before initData creates mAdapter, but mDolls stays empty until the
        // first load, so a status event that arrives earlier matches nothing and touches no
        // adapter.
        EventBus.getDefault().register(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.doll_main_fragment;
    }

    @Override
    protected void initView() {
        mRecyclerView = $(R.id.recyclerview);
    }

    @Override
    protected void initData() {
        // Two columns, with each Doll as one cell.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        mAdapter = new DollAdapter();
        mRecyclerView.setAdapter(mAdapter);
        // The sign button and the treasure hide while the list moves and come back when it rests.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The instanceof check lets another host use the fragment; such a host simply gets
                // no sign-view toggling.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).setSignViewVisibility(newState == RecyclerView.SCROLL_STATE_IDLE ? View.VISIBLE : View.GONE);
                }
            }
        });
        loadDolls();
    }

    private void loadDolls() {
        qsbk.app.core.net.b_2.getInstance().get("https://api.claw.example/v1/doll/list", new qsbk.app.core.net.a_2() {
            @Override
            public void onSuccess(qsbk.app.core.net.b.a response) {
                List<Doll> dolls = response.getResponse("dolls", new TypeToken<List<Doll>>() {
                });
                // Clearing first makes each load replace the grid rather than add to it, and a
                // response without "dolls" leaves the grid empty.
                mDolls.clear();
                if (dolls != null) {
                    mDolls.addAll(dolls);
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFinished() {
                // The host is told from onFinished rather than onSuccess, so its follow-up does
                // not depend on the list having parsed.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).onDollListLoaded();
                }
            }
        }, "doll_list", true);
    }

    // A sign-in after a logout brings the kept main screen back: loading again fetches the sign
    // list, the new-comer gift and the treasure for the new account, as a first start does.
    @Override
    public void onResume() {
        super.onResume();
        // Both conditions must hold. A resume while still signed out keeps the flag set, so a
        // later resume after sign-in still reloads.
        if (mReloadOnLogin && b_2.isLogin()) {
            mReloadOnLogin = false;
            loadDolls();
        }
    }

    @Subscribe
    public void onEventMessage(Map<String, Object> event) {
        // The |= keeps the flag set through later events of other types; only onResume clears it.
        mReloadOnLogin |= "logout".equals(event.get("type"));
        if ("doll_status".equals(event.get("type"))) {
            // Unlike the room screen, these casts require every "doll_status" event to carry
            // anchor_id and status as Numbers.
            long anchorId = ((Number) event.get("anchor_id")).longValue();
            int status = ((Number) event.get("status")).intValue();
            // There is no break, so every doll with that id is updated, each with its own
            // notifyItemChanged so only those cells rebind.
            for (int i = 0; i < mDolls.size(); i++) {
                if (mDolls.get(i).id == anchorId) {
                    mDolls.get(i).status = status;
                    mAdapter.notifyItemChanged(i);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Only 0 and 1 have their own labels; any other value, for example 2, shows "维护中".
     */
    private static String getStatusText(int status) {
        switch (status) {
            case 0:
                return "空闲";
            case 1:
                return "游戏中";
            default:
                return "维护中";
        }
    }

    /**
     * Looks up the four views once per holder, so binding only sets values.
     */
    static class DollHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView ivPic;
        TextView tvName, tvPrice, tvStatus;

        DollHolder(View itemView) {
            super(itemView);
            ivPic = (SimpleDraweeView) itemView.findViewById(R.id.iv_doll_pic);
            tvName = (TextView) itemView.findViewById(R.id.tv_doll_name);
            tvPrice = (TextView) itemView.findViewById(R.id.tv_doll_price);
            tvStatus = (TextView) itemView.findViewById(R.id.tv_doll_status);
        }
    }

    class DollAdapter extends RecyclerView.Adapter<DollHolder> {

        @Override
        public DollHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new DollHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.doll_main_item, parent, false));
        }

        @Override
        public void onBindViewHolder(DollHolder holder, int position) {
            // Declared final so the click listener captures the doll bound here; a recycled holder
            // gets a new listener on its next bind.
            final Doll doll = mDolls.get(position);
            b_2.loadImage(holder.ivPic, doll.pic);
            holder.tvName.setText(doll.name);
            // For example, a price of 5 shows as "5币/次".
            holder.tvPrice.setText(doll.price + "币/次");
            holder.tvStatus.setText(getStatusText(doll.status));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), LivePullActivity.class);
                    // The id goes as a String because LiveBaseActivity reads it with
                    // getStringExtra and parses it, while source is read with getLongExtra, which
                    // matches the long type of Doll.source.
                    intent.putExtra("liveUserId", String.valueOf(doll.id));
                    intent.putExtra("liveUserSource", doll.source);
                    // Started from the activity, not the fragment, so the result for
                    // REQUEST_CODE_LIVE comes back to MainActivity's onActivityResult.
                    getActivity().startActivityForResult(intent, MainActivity.REQUEST_CODE_LIVE);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDolls.size();
        }
    }
}
