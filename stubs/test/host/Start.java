// Stands in for the Android device and its launcher: Robolectric is the app's host.
// It starts the server stand-in on a loopback port, saves its address as the network setting, launches
// LauncherActivity and reads commands from standard input (see README). An ID may end in #N: the N-th
// visible view of that id, as `show` lists them.
package host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.doll.ui.LauncherActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// The screens are instrumented so that their System.currentTimeMillis() reads the device clock, which `wait` moves.
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = "qsbk.app.doll.ui")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure f : result.getFailures()) out(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    // One activity of the task.
    private static class Screen {
        ActivityController<? extends Activity> controller;
        Intent intent;
        boolean forResult;
        Intent lastForResult;
        Runnable result; // a result kept until this screen comes to the front, as Android keeps it
    }

    private final List<Screen> mStack = new ArrayList<>();
    private Application mApp;
    private ShadowLooper mLooper;
    private server.GameServer mServer;

    @Test
    public void run() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mLooper = shadowOf(Looper.getMainLooper());
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the device clock reads the time of day
        mServer = new server.GameServer().start();
        android.provider.Settings.Secure.putString(mApp.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5f3a9c2e7b41d806");
        qsbk.app.core.utils.u.instance().putString("network_server", mServer.url());
        out("[host] server: " + mServer.url());
        try {
            launch(LauncherActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(mApp, LauncherActivity.class.getName()), false);
            after();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                out("> " + line);
                try {
                    command(line);
                    after();
                } catch (Throwable e) {
                    out("[host] error: " + e);
                    e.printStackTrace();
                }
            }
        } finally {
            mServer.shutdown();
        }
    }

    private void command(String line) throws Exception {
        String[] p = line.split("\\s+", 2);
        String arg = p.length > 1 ? p[1] : "";
        String[] q = arg.split("\\s+", 2);
        String rest = q.length > 1 ? q[1] : "";
        switch (p[0]) {
            case "show":
                show();
                break;
            case "click":
            case "longclick": {
                boolean longClick = p[0].equals("longclick");
                View v = find(arg);
                // the touch goes to the first view up the tree that takes it
                for (View t = v; t != null; t = t.getParent() instanceof View ? (View) t.getParent() : null) {
                    if (longClick ? t.isLongClickable() : t.isClickable()) {
                        v = t;
                        break;
                    }
                }
                // Taps go through performClick and performLongClick only, with no touch events, so
                // OnTouchListener code and gesture detectors, which a device's touch would reach,
                // never see them; a disabled view is reported instead of tapped.
                if (v != null && !v.isEnabled()) {
                    out("[host] disabled: " + arg);
                } else if (v != null && longClick) {
                    v.performLongClick();
                } else if (v != null) {
                    v.performClick();
                }
                break;
            }
            case "type": {
                View v = find(q[0]);
                if (v != null) ((EditText) v).setText(rest);
                break;
            }
            case "back":
                // Back calls onBackPressed of the top dialog or activity directly; no KEYCODE_BACK
                // event is dispatched, so onKeyDown and dispatchKeyEvent overrides are passed
                // over.
                if (dialog() != null) {
                    dialog().onBackPressed();
                } else if (activity() != null) {
                    activity().onBackPressed();
                }
                break;
            case "wait":
                // Device time moves only here, in steps of at most one second on the looper clock
                // with starts and finishes handled after each, e.g. wait 2.5 runs 1000, 1000 and
                // 500 ms; on a device the clock runs by itself.
                for (long ms = Math.round(Double.parseDouble(arg) * 1000); ms > 0; ms -= 1000) {
                    mLooper.idleFor(Duration.ofMillis(Math.min(ms, 1000)));
                    settle();
                    navigate();
                }
                break;
            case "shot":
                shot(arg.isEmpty() ? "shot.png" : arg);
                break;
            case "broadcast":
                mApp.sendBroadcast(extras(new Intent(q[0]).setPackage(mApp.getPackageName()), rest));
                break;
            case "open": // a link opened from outside the app, as a browser would
                mApp.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case "result": {
                Screen s = top();
                if (s == null || s.lastForResult == null) {
                    out("[host] no request for a result");
                    break;
                }
                String code = q[0].toUpperCase();
                int rc = code.equals("OK") ? Activity.RESULT_OK
                        : code.startsWith("CANCEL") ? Activity.RESULT_CANCELED : Integer.parseInt(code);
                // The answer goes straight to the top screen for the last request it made for a
                // result, because a page that is no activity of the app was never opened to send
                // it.
                shadowOf(s.controller.get()).receiveResult(s.lastForResult, rc, extras(new Intent(), rest));
                break;
            }
            case "socket":
                mServer.broadcast(arg);
                Thread.sleep(200); // the message crosses the loopback socket
                break;
            default:
                out("[host] unknown command (see README)");
        }
    }

    // KEY=VALUE pairs; a value runs to the next " KEY=", so it may hold spaces and JSON.
    private static Intent extras(Intent i, String s) {
        for (String kv : s.trim().split("\\s+(?=[A-Za-z_][\\w.]*=)")) {
            int eq = kv.indexOf('=');
            if (eq > 0) i.putExtra(kv.substring(0, eq), kv.substring(eq + 1));
        }
        return i;
    }

    // ---- the task, as Android keeps it

    private Screen top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
    }

    private Activity activity() {
        if (top() == null) out("[host] no activity");
        return top() == null ? null : top().controller.get();
    }

    private void launch(Class<? extends Activity> cls, Intent intent, boolean forResult) {
        Screen below = top();
        if (below != null) below.controller.pause();
        Screen s = new Screen();
        s.intent = intent;
        s.forResult = forResult;
        mStack.add(s);
        out("[host] started: " + cls.getName());
        s.controller = Robolectric.buildActivity(cls, intent).setup();
        if (below != null) below.controller.stop();
    }

    // Launches what was started and takes away what finished; true when anything changed.
    private boolean navigate() {
        boolean changed = false;
        ShadowActivity.IntentForResult r;
        while ((r = shadowOf(mApp).getNextStartedActivityForResult()) != null) {
            shadowOf(mApp).getNextStartedActivity(); // the same start, in the other list
            changed = true;
            if (r.requestCode >= 0 && top() != null) top().lastForResult = r.intent;
            Class<? extends Activity> cls = null;
            ResolveInfo ri = mApp.getPackageManager().resolveActivity(r.intent, 0);
            if (r.intent.getComponent() == null && ri != null) r.intent.setClassName(mApp, ri.activityInfo.name);
            try {
                cls = Class.forName(r.intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (Exception e) {
                // A start with no activity class of the app opens nothing: where a device would
                // start a browser or another app, the host prints the intent, and the page text
                // for an http link, and pushes no screen.
                out("[host] opened: " + r.intent.getAction() + " " + r.intent.getDataString()
                        + (r.requestCode >= 0 ? " (answer it with `result`)" : ""));
                if (r.intent.getDataString() != null && r.intent.getDataString().startsWith("http")) page(r.intent.getDataString());
            }
            Screen task = null; // a singleTask activity already running comes to the front
            for (Screen t : mStack) {
                // Matched by class and the singleTask mode alone; singleTop, singleInstance and
                // flags such as FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_CLEAR_TASK are not read,
                // so such starts push a new screen where Android would reuse or clear existing
                // ones.
                if (t.controller.get().getClass() == cls && ri != null && ri.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) task = t;
            }
            for (int i = mStack.indexOf(task) + 1; task != null && i < mStack.size(); i++) mStack.get(i).controller.get().finish();
            if (task != null) task.controller.newIntent(r.intent);
            else if (cls != null) launch(cls, r.intent, r.requestCode >= 0);
        }
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Screen s = mStack.get(i);
            if (!s.controller.get().isFinishing()) continue;
            changed = true;
            boolean wasTop = s == top();
            mStack.remove(i);
            Screen below = i > 0 ? mStack.get(i - 1) : null;
            if (wasTop) s.controller.pause();
            if (wasTop && below != null) below.controller.restart();
            if (s.forResult && below != null) {
                ShadowActivity sa = shadowOf(s.controller.get());
                Activity to = below.controller.get();
                Intent request = s.intent, data = sa.getResultIntent();
                int code = sa.getResultCode();
                below.result = () -> shadowOf(to).receiveResult(request, code, data);
            }
            if (wasTop && below != null && below.result != null) {
                below.result.run();
                below.result = null;
            }
            if (wasTop && below != null) below.controller.resume();
            if (wasTop) s.controller.stop();
            s.controller.destroy();
            out("[host] finished: " + s.controller.get().getClass().getName());
            if (mStack.isEmpty() && shadowOf(mApp).peekNextStartedActivity() == null) {
                out("[host] no activity left: the app is closed");
            }
        }
        return changed;
    }

    // Lets the pending requests finish and the main looper run dry (at most about 5 s).
    private void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            mLooper.idle();
            boolean idle = qsbk.app.core.net.b_2.getInstance().getRunningCount() == 0 && mLooper.isIdle();
            quiet = idle ? quiet + 1 : 0;
        }
        mLooper.idle();
    }

    private void after() throws InterruptedException {
        // At most four rounds of starts and finishes are followed after a command; a longer chain
        // waits for the next command, where a device would go on.
        for (int i = 0; i < 4; i++) {
            settle();
            if (!navigate()) break;
        }
        // a dialog that shows gets the window focus, as the window manager gives it
        Dialog d = dialog();
        if (d != null && !d.getWindow().getDecorView().hasWindowFocus()) {
            ((org.robolectric.shadows.ShadowViewRootImpl) org.robolectric.shadow.api.Shadow.extract(
                    d.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
            settle();
        }
    }

    // ---- what shows

    // An outside page opened with a browser's view: its text.
    private static void page(String url) {
        try (okhttp3.Response r = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(url).build()).execute()) {
            out("[host] page: " + r.body().string().replaceAll("<title>.*</title>|<[^>]+>", " ").replaceAll("\\s+", " ").trim());
        } catch (Exception e) {
            out("[host] page failed: " + e);
        }
    }

    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0 && top() != null; i--) {
            Context c = shown.get(i).getContext();
            while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
            if (shown.get(i).isShowing() && (!(c instanceof Activity) || c == top().controller.get())) return shown.get(i);
        }
        return null;
    }

    private static void collect(View v, List<View> list) {
        if (v.getVisibility() != View.VISIBLE) return;
        list.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), list);
        }
    }

    // The views `show` lists: those with an app id or a text, each with its label (id name, #N from the second on).
    private Map<View, String> listed() {
        List<View> views = new ArrayList<>();
        Dialog d = dialog();
        collect((d != null ? d.getWindow() : top().controller.get().getWindow()).getDecorView(), views);
        Map<View, String> map = new LinkedHashMap<>();
        Map<String, Integer> seen = new HashMap<>();
        for (View v : views) {
            String id = null;
            if (v.getId() != View.NO_ID && (v.getId() >>> 24) != 0) {
                try {
                    id = mApp.getResources().getResourceEntryName(v.getId());
                } catch (RuntimeException e) {
                    // an id made in code
                }
            }
            boolean hasText = v instanceof TextView && ((TextView) v).getText().length() > 0;
            if (!hasText && (id == null || (v.getId() >>> 24) != 0x7f)) continue; // framework frames
            int k = id == null ? 0 : seen.merge(id, 1, Integer::sum);
            map.put(v, id == null ? "-" : k > 1 ? id + "#" + k : id);
        }
        return map;
    }

    private View find(String name) {
        if (activity() == null) return null;
        for (Map.Entry<View, String> e : listed().entrySet()) {
            if (name.equals(e.getValue())) return e.getKey();
        }
        out("[host] no visible view: " + name);
        return null;
    }

    private void show() {
        if (activity() == null) return;
        out("activity: " + activity().getClass().getName());
        if (dialog() != null) out("dialog: " + dialog().getClass().getName());
        if (ShadowToast.getTextOfLatestToast() != null) out("toast: " + ShadowToast.getTextOfLatestToast());
        for (Notification n : shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            out("notification: " + n.extras.get(Notification.EXTRA_TITLE) + " | " + n.extras.get(Notification.EXTRA_TEXT));
        }
        for (Map.Entry<View, String> e : listed().entrySet()) {
            View v = e.getKey();
            StringBuilder b = new StringBuilder("  ").append(e.getValue()).append(' ').append(v.getClass().getSimpleName());
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                b.append(" \"").append(((TextView) v).getText().toString().replace("\n", "\\n")).append('"');
            }
            if (v instanceof WebView) b.append(' ').append(((WebView) v).getUrl()); // Robolectric's WebView draws nothing
            if (v instanceof Checkable && ((Checkable) v).isChecked()) b.append(" [checked]");
            if (!v.isEnabled()) b.append(" [disabled]");
            out(b.toString());
        }
    }

    // ---- pictures

    private void shot(String file) throws Exception {
        if (activity() == null) return;
        for (int i = 0; i < 10; i++) { // images on their way from the server stand-in
            Thread.sleep(50);
            mLooper.idle();
        }
        render(); // a drawee fades in from its first draw, on the clock
        mLooper.idleFor(Duration.ofMillis(500));
        settle();
        Bitmap bm = render();
        File f = new File(file).getAbsoluteFile();
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        out("[host] saved " + f + " (" + bm.getWidth() + "x" + bm.getHeight() + ")");
    }

    /**
     * Only the top activity's decor and at most one dialog, placed by its gravity and x, y
     * offsets, are drawn into one bitmap; toasts, popup windows and the status bar a device shows
     * are left out.
     */
    private Bitmap render() {
        DisplayMetrics dm = mApp.getResources().getDisplayMetrics();
        View decor = lay(top().controller.get().getWindow().getDecorView(), dm.widthPixels, dm.heightPixels, View.MeasureSpec.EXACTLY);
        int w = decor.getWidth();
        int h = decor.getHeight();
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        decor.draw(c);
        Dialog d = dialog();
        if (d != null) {
            WindowManager.LayoutParams lp = d.getWindow().getAttributes();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                c.drawColor(Color.argb(Math.round(lp.dimAmount * 255), 0, 0, 0));
            }
            View dv = lay(d.getWindow().getDecorView(), w, h, View.MeasureSpec.AT_MOST);
            Rect at = new Rect();
            Gravity.apply(lp.gravity == Gravity.NO_GRAVITY ? Gravity.CENTER : lp.gravity, dv.getWidth(), dv.getHeight(),
                    new Rect(0, 0, w, h), lp.x, lp.y, at);
            c.translate(at.left, at.top);
            dv.draw(c);
        }
        return bm;
    }

    private static View lay(View v, int w, int h, int mode) {
        if (v.getWidth() == 0 || v.getHeight() == 0) {
            v.measure(View.MeasureSpec.makeMeasureSpec(w, mode), View.MeasureSpec.makeMeasureSpec(h, mode));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        }
        return v;
    }

    private static void out(String s) {
        System.out.println(s);
        System.out.flush();
    }
}
