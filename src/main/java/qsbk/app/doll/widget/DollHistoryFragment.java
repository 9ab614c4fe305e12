/*
 * Loads doll catch records when the fragment's data is initialised and shows them in a horizontal
 * list, with a placeholder view covering progress, error and retry. The adapter is built on mDatas
 * itself, so the a_2 callback passed to b_2.getInstance().get refreshes the list by replacing that
 * list's contents and notifying the adapter. In onFailed, an empty list gets an error view whose
 * click shows progress again and calls loadHistory. If rows already exist, the placeholder is just
 * hidden and the old rows stay.
 */
package qsbk.app.doll.widget;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import qsbk.app.core.model.User;
import qsbk.app.core.net.a_2;
import qsbk.app.core.net.b_2;
import qsbk.app.core.ui.base.BaseFragment;
import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.doll.R;
import qsbk.app.doll.adapter.DollHistoryAdapter;
import qsbk.app.doll.model.DollCatchRecord;
import qsbk.app.doll.ui.LiveBaseActivity;

public class DollHistoryFragment extends BaseFragment {
    private RecyclerView mRecyclerView;

    private RecyclerView.Adapter mAdapter;

    private LinearLayoutManager mLayoutManager;

    /**
     * Shared by reference with DollHistoryAdapter, so any change to it must be followed by
     * notifyDataSetChanged for the list to match.
     */
    private ArrayList<DollCatchRecord> mDatas = new ArrayList<>();

    private EmptyPlaceholderView mEmpty;

    @Override
    protected int getLayoutId() {
        return R.layout.live_doll_history_dialog;
    }

    @Override
    protected void initView() {
        mRecyclerView = $(R.id.recyclerview);
        mEmpty = $(R.id.doll_history_empty);
    }

    @Override
    protected void initData() {
        mLayoutManager = new LinearLayoutManager(getActivity(),LinearLayoutManager.HORIZONTAL,false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new DollHistoryAdapter(getActivity(), mDatas);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);
        // The progress bar stays until onSuccess hides the placeholder or onFailed swaps it for an
        // error view.
        mEmpty.showProgressBar();
        loadHistory();
    }

    public void loadHistory(){
        b_2.getInstance().get("https://records.example/game/doll/catchrecord", new a_2(){
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                FragmentActivity activity = getActivity();
                User user = null;
                // Both params are added only when the host is a LiveBaseActivity whose live user
                // is non-null; otherwise getParams returns an empty map.
                if(activity != null && activity instanceof LiveBaseActivity) {
                    user = ((LiveBaseActivity) activity).getLiveUser();
                }
                if(user != null) {
                    params.put("creatorId", String.valueOf(user.getOriginId()));
                    params.put("creatorSource", String.valueOf(user.getOrigin()));
                }
                return params;
            }

            @Override
            public void onSuccess(JSONObject data) {
                if (data.has("msg")) {
                    JSONArray array = data.optJSONArray("msg");
                    // A missing or empty msg array leaves mDatas untouched, so earlier rows
                    // remain; only a non-empty array replaces them all.
                    if (array != null && array.length() > 0) {
                        mDatas.clear();
                        mDatas.addAll(JsonUtils.<List<DollCatchRecord>>fromJson(array.toString(), new TypeToken<List<DollCatchRecord>>() {
                        }));
                        mAdapter.notifyDataSetChanged();
                    }
                }
                // With no rows at all, the separate tv_doll_empty text is shown, while the
                // placeholder is hidden in every onSuccess case.
                if(mDatas.isEmpty()){
                    findViewById(R.id.tv_doll_empty).setVisibility(View.VISIBLE);
                }
                mEmpty.hide();
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                if(mDatas.isEmpty()){
                    mEmpty.showError(getActivity(), errorCode, errorMsg, new EmptyPlaceholderView.OnEmptyClickListener() {
                        @Override
                        public void onEmptyClick(View view) {
                            mEmpty.showProgressBar();
                            loadHistory();
                        }
                    }, false);
                }else{
                    mEmpty.hide();
                }
            }
        }, "doll_history", true);
    }
}
