/*
 * Binds catch-history records to rows inflated from live_doll_history_item. Each row loads the
 * record's picture and the catcher's round avatar through b_2, then shows the name and time as
 * given. The list is kept by reference: the owner changes it and then calls the adapter's notify
 * methods.
 */
package qsbk.app.doll.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import qsbk.app.doll.R;
import qsbk.app.doll.b_2;
import qsbk.app.doll.model.DollCatchRecord;

/**
 * Rows of the room's catch history, in the server's order (newest first).
 */
public class DollHistoryAdapter extends RecyclerView.Adapter<DollHistoryAdapter.ViewHolder> {

    private Activity mActivity;
    private List<DollCatchRecord> mItems;

    public DollHistoryAdapter(Activity activity, List<DollCatchRecord> items) {
        mActivity = activity;
        // Kept by reference, so changes to the caller's list show up after a notify call.
        mItems = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching it, as RecyclerView requires.
        return new ViewHolder(mActivity.getLayoutInflater().inflate(R.layout.live_doll_history_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DollCatchRecord record = mItems.get(position);
        // Both loaders turn an empty URL into null, which clears the image, so a recycled row
        // never keeps another record's picture.
        b_2.loadImage(holder.ivPic, record.pic);
        b_2.loadAvatar(holder.ivAvatar, record.headurl);
        holder.tvName.setText(record.name);
        // The time is shown as the server's string, with no formatting.
        holder.tvTime.setText(record.time);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView ivPic;
        SimpleDraweeView ivAvatar;
        TextView tvName;
        TextView tvTime;

        /**
         * Views are looked up once per holder, not on every bind.
         */
        ViewHolder(View itemView) {
            super(itemView);
            ivPic = (SimpleDraweeView) itemView.findViewById(R.id.iv_pic);
            ivAvatar = (SimpleDraweeView) itemView.findViewById(R.id.iv_avatar);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvTime = (TextView) itemView.findViewById(R.id.tv_time);
        }
    }
}
