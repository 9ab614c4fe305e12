/*
 * Drives the app's sign-in and sign-up screens under Robolectric the way a user would: text is
 * typed into fields, buttons are tapped, and each screen a tap starts is opened by hand from the
 * intent the previous screen started, chaining open(c, next(a)). Results a device would route
 * back, such as a finished screen or a verification page, are fed in with answer or done. SMS
 * codes and verification tickets are read from what is printed on standard out while a tap or
 * request runs. Checks look at the next started screen, the latest toast, stored values, EventBus
 * events and the version text.
 */
package qsbk.app.doll.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.provider.Settings;
import android.webkit.WebView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.regex.*;

import okhttp3.*;
import qsbk.app.AppTest;
import qsbk.app.core.utils.b_2;
import qsbk.app.core.utils.p;
import qsbk.app.core.utils.u;
import qsbk.app.doll.R;
import qsbk.app.doll.a_2;
import qsbk.app.doll.net.DollWebActivity;
import qsbk.app.doll.wxapi.WXEntryActivity;

/** Signing in and up, the network setting, the about screen (their taps read the device clock). */
@Config(instrumentedPackages = "qsbk.app.doll.ui")
public class SignInTest extends AppTest {

    /**
     * setup() takes the activity through create, start and resume; the settle afterwards lets work
     * it posted while loading finish before the caller reads its views.
     */
    static <T extends Activity> T open(Class<T> c, Intent i) {
        T a = Robolectric.buildActivity(c, i).setup().get();
        settle();
        return a;
    }

    static Intent next(Activity a) {
        // Robolectric removes the start it returns, so each call consumes one and a second call
        // sees the following start or null; cls and done therefore read the first start not yet
        // taken.
        return shadowOf(a).getNextStartedActivity();
    }

    static String cls(Activity a) {
        // The short name drops the component's package, so qsbk.app.doll.ui.MainActivity under
        // package qsbk.app.doll reads as .ui.MainActivity; with no start pending, next gives null
        // and this throws NullPointerException.
        return next(a).getComponent().getShortClassName();
    }

    /**
     * Returns null only so that it can be the body of a Callable, as in code.
     */
    static Object click(Activity a, int id) {
        a.findViewById(id).performClick();
        settle();
        return null;
    }

    static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void answer(Activity a, Intent page, int rc, String ticket) {
        // The result arrives as if the started page had finished with rc; a null ticket gives a
        // null data intent, not an empty one.
        shadowOf(a).receiveResult(page, rc, ticket == null ? null : new Intent().putExtra("ticket", ticket));
        settle();
    }

    // what the server stand-in prints
    static String printed(String re, Callable<?> c) throws Exception {
        // Standard out is swapped for an in-memory stream while c runs and put back in finally,
        // even if c throws; re must match somewhere in everything printed, and the first group of
        // the first match is returned, e.g. "code for 13800000001: 4821" with code for \d+: (\d+)
        // gives 4821.
        PrintStream o = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setOut(new PrintStream(b, true));
        try {
            c.call();
        } finally {
            System.setOut(o);
        }
        Matcher m = Pattern.compile(re).matcher(b.toString());
        assertTrue(m.find());
        return m.group(1);
    }

    static String ticket(Intent page) throws Exception {
        // The page at the intent's data URL is fetched and its body read and dropped; only the
        // ticket printed while it is served counts.
        return printed("ticket: (\\w+)", () -> new OkHttpClient().newCall(new Request.Builder().url(page.getDataString()).build()).execute().body().string());
    }

    static String code(Activity a) throws Exception {
        // The number printed is for whatever phone is in the screen's phone field at the tap, so
        // that field must be filled before this is called.
        return printed("code for \\d+: (\\d+)", () -> click(a, R.id.btn_get_code));
    }

    /**
     * The button is looked up in the latest dialog shown, so the tap on phone must have opened it
     * and no later dialog may have appeared.
     */
    static Activity phoneDialog(LoginActivity login, int button, Class<? extends Activity> c) {
        click(login, R.id.phone);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        return open(c, next(login));
    }

    // a finished; the login screen opens the main screen
    static void done(LoginActivity login, Activity a) {
        // The login screen receives a's result code with a's own intent as the request and no
        // data, which must be enough for it to start the main screen.
        assertTrue(a.isFinishing());
        shadowOf(login).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), null);
        assertEquals(".ui.MainActivity", cls(login));
    }

    @Test
    public void registers() throws Exception {
        // Removing the key first means the value 3 checked after sign-up was written during this
        // run.
        u.instance().removeKey("doll_new_comer_gift");
        u.instance().putString("pushToken", "pt1");
        LoginActivity login = open(LoginActivity.class, null);
        Activity r = phoneDialog(login, R.id.btn_register, RegisterActivity.class);
        assertFalse(r.findViewById(R.id.btn_get_code).isEnabled());
        type(r, R.id.et_phone, "13800000001");
        assertTrue(r.findViewById(R.id.btn_get_code).isEnabled());
        // code(r) taps get-code with the number just typed, so the code printed belongs to this
        // phone.
        type(r, R.id.et_code, code(r));
        type(r, R.id.et_pwd, "secret1");
        click(r, R.id.btn_register);
        assertEquals(".ui.InfoCompleteActivity", cls(r));
        assertEquals(3, u.instance().getInt("doll_new_comer_gift", 0));
        assertEquals(-804, call("/v1/push/user/bind", u.instance().getString("token", ""), "push_token", "pt1").getInt("err"));
        done(login, r);
    }

    @Test
    public void signsInByPhoneAfterAReset() throws Exception {
        String phone = "13800000002";
        // The account is created through the API first; with (\d+)\s*$ the code is the number at
        // the very end of everything printed during that request.
        String code = printed("(\\d+)\\s*$", () -> call("/v1/doll/phone/getcode?phone_number=" + phone, null));
        call("/v1/doll/phone/signup", null, "phone_number", phone, "password", p.encryptMD5("secret1"), "ident_code", code);
        LoginActivity login = open(LoginActivity.class, null);
        Activity m = phoneDialog(login, R.id.btn_login, MobileLoginActivity.class);
        type(m, R.id.et_phone, phone);
        // Only the phone login screen gets the number; code(r) on the reset screen works only if
        // that number reaches it from m.
        click(m, R.id.tv_forget_pwd);
        Activity r = open(RegisterActivity.class, next(m));
        type(r, R.id.et_code, code(r));
        type(r, R.id.et_pwd, "newpass1");
        click(r, R.id.btn_register);
        assertEquals("重置密码成功", toast());
        // With the account cleared, isLogin can only turn true through the login with the new
        // password, not through the reset.
        a_2.getInstance().clearAccount();
        // m stays alive while r is open, so its phone field still holds the number typed earlier.
        type(m, R.id.et_pwd, "newpass1");
        click(m, R.id.btn_login);
        assertTrue(a_2.getInstance().isLogin());
        done(login, m);
    }

    /**
     * The screen the WeChat tap starts handles the WeChat answer; after opening it, the login
     * screen's next start shows the outcome, the main screen or a verification page.
     */
    LoginActivity wechat() {
        LoginActivity login = open(LoginActivity.class, null);
        click(login, R.id.login_wechat);
        open(WXEntryActivity.class, next(login));
        return login;
    }

    @Test
    public void signsInWithWechat() {
        assertEquals(".ui.MainActivity", cls(wechat()));
        assertTrue(a_2.getInstance().isLogin());
    }

    @Test
    public void verifiesThenSignsInWithTheTicket() throws Exception {
        // wxcode_doll_login is the code the WeChat sign-in hands to the app here, so this openid
        // is the user the WeChat button signs in as; the stale token sent next makes that sign-in
        // verify first.
        String openid = call("/sns/oauth2/access_token?code=wxcode_doll_login", null).getString("openid");
        call("/v1/doll/signin", null, "openid", openid, "token", "stale"); // now it must verify
        LoginActivity login = wechat();
        // The verification page is the login screen's next start, and the same page intent is
        // answered twice.
        Intent page = next(login);
        // A cancel must start nothing, since the next start read after the second answer has to be
        // the main screen.
        answer(login, page, Activity.RESULT_CANCELED, null);
        assertEquals("验证失败", toast());
        answer(login, page, Activity.RESULT_OK, ticket(page));
        assertEquals(".ui.MainActivity", cls(login));
    }

    @Test
    public void protocolLinksOpenThePolicyPage() {
        // The two screens show their protocol link under different ids, and each must open the web
        // screen on the policy page of the test server's address.
        for (Activity a : new Activity[]{open(LoginActivity.class, null), open(RegisterActivity.class, null)}) {
            click(a, a instanceof LoginActivity ? R.id.user_protocol : R.id.tv_user_protocol);
            WebView w = open(DollWebActivity.class, next(a)).findViewById(R.id.webview);
            assertEquals(server.url() + "/html/dollPolicy.html", shadowOf(w).getLastLoadedUrl());
        }
    }

    /**
     * Filled by onEvent with only each event's type entry, and cleared by statusArrives before
     * each try.
     */
    final List<Object> events = new ArrayList<>();

    /**
     * EventBus picks subscribers by parameter type, so every posted Map reaches this while the
     * test is registered.
     */
    @Subscribe
    public void onEvent(Map<String, Object> event) {
        events.add(event.get("type"));
    }

    /**
     * Pushes a type 201 message to every connected socket, gives it 100 ms to arrive, then expects
     * a doll_status event; with no socket open it returns false.
     */
    boolean statusArrives() throws Exception {
        events.clear();
        server.broadcast("{\"type\":201,\"anchor_id\":1,\"status\":2}");
        Thread.sleep(100);
        settle();
        return events.contains("doll_status");
    }

    ActivityController<MainActivity> main;

    @After
    public void leave() {
        if (main != null) main.pause().stop().destroy(); // off the event bus
        b_2.getInstance().setRestart(false); // set by the network setting: the main screen's back would end the run
    }

    @Test
    public void networkSettingClosesTheSocket() throws Exception {
        signIn("net");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        EventBus.getDefault().register(this);
        // The check is retried up to 31 times, about 100 ms apart plus settling, and the test
        // fails on the 31st miss.
        int k = 0;
        while (!statusArrives()) assertTrue(k++ < 30); // until the socket is open
        LoginActivity login = open(LoginActivity.class, null);
        // Eleven taps on click_view are what start the network setting screen.
        for (k = 0; k < 11; k++) click(login, R.id.click_view);
        Activity n = open(NetworkConfigActivity.class, next(login));
        // Port 1 on loopback normally has nothing listening, so after the switch the app has no
        // server to reach.
        type(n, R.id.et_server, " http://127.0.0.1:1 ");
        click(n, R.id.btn_save);
        // Saving must finish the screen and post a switch_env event, which the subscription
        // records.
        assertTrue(n.isFinishing() && events.contains("switch_env"));
        // The extra wait gives the old socket time to close before the last status check.
        Thread.sleep(200);
        assertFalse(statusArrives());
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void aboutScreenShowsAndCopiesTheVersion() throws Exception {
        // The device id dev42 set here appears in the version text below.
        Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev42");
        long id = signIn("about").origin_id;
        Activity s = open(SettingAboutActivity.class, null);
        TextView v = s.findViewById(R.id.tv_version);
        // The second line of the version text ends with the device id and the user's origin_id
        // joined by underscores, followed by _1_official.
        assertEquals("V 1.0.0(Build 1)\n2026-12-17 12:00dev42_" + id + "_1_official", v.getText().toString());
        v.performLongClick();
        assertEquals(v.getText().toString(), s.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        for (int k = 0; k < 15; k++) { // a first tap, or one after a pause, starts the count: ten quick taps
            if (k == 0 || k == 5) ShadowSystemClock.advanceBy(Duration.ofMillis(510)); // on the device clock
            v.performClick();
            // The 510 ms gaps before taps 0 and 5 restart the count, so taps 0 to 4 make only five
            // and taps 5 to 14 make the ten that start a screen, on k 14 alone.
            assertEquals(k == 14, next(s) != null);
        }
        View logo = s.findViewById(R.id.iv_logo);
        // Two pointers, ids 0 and 1, both at 0,0; ACTION_POINTER_DOWN with a pointer count of 2
        // reports the second one touching down.
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int k = 0; k < 3; k++) { // a second finger down, three quick times
            // All three events carry event time 0, so they are quick whatever the clock reads;
            // only the third starts a screen.
            logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
            assertEquals(k == 2, next(s) != null);
        }
    }

    @Test
    public void checksPhonePasswordAndCode() {
        Activity r = open(RegisterActivity.class, null);
        String ok = "13800000003", twenty = "12345678901234567890";
        // Each four entries are phone, password, code and the toast the tap must show, in this
        // order: empty phone, a space, 10 digits, a letter, a 5-character password, an empty
        // password, an empty code, a space in the code; twenty is a 20-character password that
        // passes the password rule so the code rule is reached.
        String[] c = {"", "secret1", "1", "请输入手机号", "138 0000000", "secret1", "1", "手机号不能包含空格",
                "1380000000", "secret1", "1", "手机号长度不对", "1380000000a", "secret1", "1", "手机号格式不正确",
                ok, "12345", "1", "密码由6~20位字符组成", ok, "", "1", "请输入密码", ok, "123456", "", "请输入验证码",
                ok, twenty, "1 2", "验证码不能包含空格"};
        for (int k = 0; k < c.length; k += 4) {
            type(r, R.id.et_phone, c[k]);
            type(r, R.id.et_pwd, c[k + 1]);
            type(r, R.id.et_code, c[k + 2]);
            // performClick still runs the listener on a disabled button, so the cases with an
            // empty field get their toast too.
            assertEquals(!c[k].isEmpty() && !c[k + 1].isEmpty() && !c[k + 2].isEmpty(), r.findViewById(R.id.btn_register).isEnabled());
            click(r, R.id.btn_register);
            assertEquals(c[k + 3], toast());
        }
    }

    @Test
    public void signUpRetriesWithTheTicket() throws Exception {
        Activity r = open(RegisterActivity.class, null);
        type(r, R.id.et_phone, "13800000004");
        String code = code(r);
        type(r, R.id.et_pwd, "secret1");
        type(r, R.id.et_code, "0");
        click(r, R.id.btn_register); // a wrong code: the next try must verify
        // This second tap starts the verification page that next reads below.
        click(r, R.id.btn_register);
        Intent page = next(r);
        answer(r, page, Activity.RESULT_OK, null); // no ticket: nothing is sent
        assertEquals("验证成功", toast());
        assertNull(next(r));
        answer(r, page, Activity.RESULT_OK, "t0"); // a wrong ticket: verify again
        page = next(r);
        // The correct code goes in before the final answer, since the retry that carries the real
        // ticket sends the fields as they are then.
        type(r, R.id.et_code, code);
        answer(r, page, Activity.RESULT_OK, ticket(page));
        assertEquals(".ui.InfoCompleteActivity", cls(r));
    }
}
