package qsbk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import qsbk.app.doll.R;
import qsbk.app.doll.ui.LoginActivity;
import qsbk.app.doll.ui.MainActivity;
import qsbk.app.doll.ui.SchemeRedirectActivity;

/** The screens the first commit only starts, opened by their callers with what those give them. */
public class ScreensTest extends AppTest {

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static Activity open(Intent intent) throws Exception {
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void push(String action, String message) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("qsbk.app.doll.push." + action)
                .setPackage("qsbk.app.doll").putExtra("message", message));
        settle();
    }

    @Test
    public void avatarOpensTheUserPage() throws Exception {
        String name = signIn("c1").name;
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        main.findViewById(R.id.iv_avatar).performClick();
        assertEquals(name, text(open(next()), R.id.tv_name));
    }

    @Test
    public void pushesOpenCouponsAndTheSignInAgainDialog() throws Exception {
        signIn("c2");
        push("CLICK", "{\"extra\":\"{\\\"redirect_type\\\":\\\"coupon\\\"}\"}");
        assertEquals("优惠券", open(next()).getTitle());
        push("MESSAGE", "{\"type\":\"system_logout\",\"message\":\"别处登录\"}");
        Activity dialog = open(next());
        assertEquals("别处登录", text(dialog, R.id.tv_content));
        dialog.findViewById(R.id.btn_relogin).performClick();
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void linkOpensTheRoundPageAtTheServer() throws Exception {
        signIn("c3");
        Uri link = Uri.parse("qsbkdoll://open?redirect_type=round&redirect_id=12");
        Activity a = Robolectric.buildActivity(SchemeRedirectActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        assertTrue(a.isFinishing());
        Intent intent = next();
        assertFalse(intent.getBooleanExtra("fromPush", true));
        WebView web = open(intent).findViewById(R.id.webview);
        assertEquals(server.url() + "/v1/doll/web/recorddetail?roundid=12&catch=1&single=1",
                shadowOf(web).getLastLoadedUrl());
    }
}
