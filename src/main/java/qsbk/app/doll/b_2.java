/*
 * Static helpers shared across the app, holding no state of their own. Sign-in checks and logout
 * go through a_2, PushHelper and an EventBus event. Images load into SimpleDraweeView through
 * Fresco, and screens open with the extras they read. The version check fetches the newest version
 * and offers a download dialog, and old catch recordings are deleted from the app's file folders.
 */
package qsbk.app.doll;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import qsbk.app.core.model.User;
import qsbk.app.core.utils.ac;
import qsbk.app.core.utils.i;
import qsbk.app.doll.net.DollWebActivity;
import qsbk.app.doll.receiver.PushHelper;
import qsbk.app.doll.ui.SettingAboutActivity;
import qsbk.app.doll.ui.UserPageActivity;

/**
 * Static helpers of the app: account state, images, screens and the version check.
 */
public class b_2 {

    public static boolean isLogin() {
        return a_2.getInstance().isLogin();
    }

    public static void doLogout() {
        // Clears the account first, then the push binding, then posts the event, so listeners
        // already see a signed-out state.
        a_2.getInstance().clearAccount();
        PushHelper.clearPushUserBinded();
        postEvent("logout");
    }

    /** Posts the map event {"type": type} that the screens listen for. */
    public static void postEvent(String type) {
        Map<String, Object> event = new HashMap<>();
        event.put("type", type);
        // The event is a Map, not a typed class, so subscribers must accept a Map and read "type".
        EventBus.getDefault().post(event);
    }

    public static boolean isBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // The list can be null. In that case, and when the package's process is missing, the app
        // counts as foreground.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(context.getPackageName())) {
                    // Any importance other than foreground counts as background, including a
                    // visible app without focus.
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    public static void loadAvatar(SimpleDraweeView view, String url) {
        // Sets circle rounding on every call, so a view last used for a square image turns round.
        view.getHierarchy().setRoundingParams(RoundingParams.asCircle());
        // An empty URL becomes null, which clears the view.
        view.setImageURI(TextUtils.isEmpty(url) ? null : url);
    }

    public static void loadImage(SimpleDraweeView view, String url) {
        loadImage(view, url, true);
    }

    /**
     * @param autoPlay whether an animated image plays by itself
     */
    public static void loadImage(SimpleDraweeView view, String url, boolean autoPlay) {
        view.setController(Fresco.newDraweeControllerBuilder()
                .setUri(TextUtils.isEmpty(url) ? null : Uri.parse(url))
                .setAutoPlayAnimations(autoPlay)
                .setOldController(view.getController())
                .build());
    }

    public static String getResPath(int id) {
        return "res://qsbk.app.doll/" + id;
    }

    public static void toUserPage(Activity activity, User user) {
        Intent intent = new Intent(activity, UserPageActivity.class);
        intent.putExtra("user", user);
        activity.startActivity(intent);
    }

    public static void toSetting(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, SettingAboutActivity.class), requestCode);
    }

    public static void toOpenLocalWeb(Activity activity, String url, String title) {
        Intent intent = new Intent(activity, DollWebActivity.class);
        // DollWebActivity reads these two extras under the same keys.
        intent.putExtra("link", url);
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }

    /**
     * Asks the server for the newest version and offers it when newer than this one.
     *
     * @param showLatest toast when this version is already the newest
     */
    public static void checkVersionUpdate(final Activity activity, final boolean showLatest) {
        qsbk.app.core.net.b_2.getInstance().get("https://api.claw.example/v1/doll/version", new qsbk.app.core.net.a_2() {
            @Override
            public void onSuccess(JSONObject response) {
                final String url = response.optString("url");
                // A server code at or below this build's code, or no download URL, counts as
                // already newest. For example, with code 12 on build 12, no dialog shows.
                if (response.optInt("version_code") <= i.getAPPVersionCode() || TextUtils.isEmpty(url)) {
                    if (showLatest) {
                        ac.Short("已是最新版本");
                    }
                } else if (!activity.isFinishing()) {
                    new AlertDialog.Builder(activity)
                            .setTitle("发现新版本 " + response.optString("version_name"))
                            .setMessage(response.optString("desc"))
                            .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The download URL opens in whichever app handles ACTION_VIEW.
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                }
                            })
                            .setNegativeButton("以后再说", null)
                            .show();
                }
            }
        }, "check_version", true);
    }

    /**
     * Deletes the kept catch recordings ("origin_" files) of the app's files folders.
     */
    public static void clearOriginRecordVideo() {
        Context context = AppController.getInstance();
        for (File dir : new File[]{context.getFilesDir(), context.getExternalFilesDir(null)}) {
            // getExternalFilesDir gives null when external storage is unavailable, and listFiles
            // gives null on errors; both cases are skipped.
            File[] files = dir == null ? null : dir.listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                // Only the name prefix is checked; all other files stay.
                if (file.getName().startsWith("origin_")) {
                    file.delete();
                }
            }
        }
    }
}
