package qsbk.app.doll.ui;

import android.content.Intent;
import android.text.TextUtils;

import qsbk.app.core.model.User;
import qsbk.app.core.ui.base.BaseActivity;

/**
 * Base of the live screens: the live user comes from the extras "liveUserId" and "liveUserSource".
 */
public abstract class LiveBaseActivity extends BaseActivity {

    private User mLiveUser;

    public User getLiveUser() {
        if (mLiveUser == null) {
            mLiveUser = new User();
            Intent intent = getIntent();
            String liveUserId = intent.getStringExtra("liveUserId");
            if (!TextUtils.isEmpty(liveUserId)) {
                mLiveUser.origin_id = Long.parseLong(liveUserId);
            }
            mLiveUser.origin = intent.getLongExtra("liveUserSource", 0);
        }
        return mLiveUser;
    }
}
