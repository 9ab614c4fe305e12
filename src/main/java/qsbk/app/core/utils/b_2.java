/*
 * Holds the application context and the two providers the app passes to init. Through them core
 * code gets the current user, opens the login, main or pay screens and loads avatars without
 * depending on the app. Other utilities such as ac, ad, i, q and u read the context from
 * getInstance, so init must run before them. It also keeps a restart flag and a clipboard helper.
 */
package qsbk.app.core.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.ImageView;

import qsbk.app.core.model.User;

/**
 * App services the core needs from the app; the app registers them in init at start.
 */
public class b_2 {

    public interface UserInfoProvider {
        User getUser();

        boolean isLogin();

        void toLogin(Activity activity, int requestCode);

        void toMain(Activity activity);

        void toPay(Activity activity, int requestCode);
    }

    public interface ImageProvider {
        void loadAvatar(ImageView imageView, String url, boolean round);
    }

    private static b_2 sInstance;

    private Context mAppContext;
    private UserInfoProvider mUserInfoProvider;
    private ImageProvider mImageProvider;
    private boolean mRestart;

    public static synchronized b_2 getInstance() {
        if (sInstance == null) {
            sInstance = new b_2();
        }
        return sInstance;
    }

    public void init(Context app, UserInfoProvider userInfoProvider, ImageProvider imageProvider) {
        // Only the application context is kept, so the singleton never holds an activity.
        mAppContext = app.getApplicationContext();
        mUserInfoProvider = userInfoProvider;
        mImageProvider = imageProvider;
    }

    public Context getAppContext() {
        return mAppContext;
    }

    /** True once the network setting changed: the app should start again. */
    public boolean isRestart() {
        return mRestart;
    }

    public void setRestart(boolean restart) {
        mRestart = restart;
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
        // Confirms with a short toast through ac, which needs init to have run.
        ac.Short("已复制");
    }

    public UserInfoProvider getUserInfoProvider() {
        return mUserInfoProvider;
    }

    public ImageProvider getImageProvider() {
        return mImageProvider;
    }
}
