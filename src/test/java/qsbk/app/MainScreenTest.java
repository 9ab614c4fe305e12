/*
 * Robolectric tests of MainActivity against the local GameServer. Before each test a WeChat user
 * is signed in and today is stored as the start-up dialog's day, so that page appears only where a
 * test removes the mark. The helpers tear down any earlier screen before building a new one. They
 * also advance the main looper's clock, read the latest dialog still showing, pop the next started
 * activity with its liveUserId, and read the page a dialog's WebView loaded last. The tests cover
 * the doll list, hiding on scroll, signing and the invite after it, the newcomer gift, the
 * treasure countdown, the unread dot, the start-up and first-charge pages, socket messages and the
 * double back press.
 */
package qsbk.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.tencent.ilivesdk.core.ILiveLoginManager;

import java.time.Duration;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

import qsbk.app.core.utils.u;
import qsbk.app.doll.R;
import qsbk.app.doll.ui.MainActivity;

/** The main screen, signed in, against the server stand-in (its clock reads the device clock). */
@Config(instrumentedPackages = "qsbk.app.doll.ui")
public class MainScreenTest extends AppTest {

    /**
     * Day of the month, in the same form as the start_up_dialog_show_day value that userConfig
     * checks after closing the start-up page.
     */
    private final int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    private ActivityController<MainActivity> c;
    private String token;

    @Before
    public void user() throws Exception {
        signIn("wx");
        // signIn has stored the token; it is read back here to send with direct server calls.
        token = u.instance().getString("token", "");
        u.instance().putInt("start_up_dialog_show_day", today);
    }

    @After
    public void leave() {
        // c is null until start runs, and treasure sets it to null after its own teardown.
        if (c != null) c.pause().stop().destroy(); // off the event bus
    }

    private MainActivity start() {
        // Tearing down the previous screen first keeps only one MainActivity alive at a time.
        leave();
        c = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return c.get();
    }

    private View v(int id) {
        return c.get().findViewById(id);
    }

    private static View v(Dialog d, int id) {
        return d.findViewById(id);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static void idle(long ms) {
        // idleFor moves the looper clock forward and runs posts that fall due within ms; settle
        // then lets network answers arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog stays the latest one, so it only counts while it is showing.
        return d != null && d.isShowing() ? d : null;
    }

    private static String started() {
        android.content.Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // getNextStartedActivity removes the intent from Robolectric's queue, so each call sees
        // the next start. A missing extra reads as "null", for example
        // ".ui.SettingAboutActivity:null".
        return i == null ? null : i.getComponent().getShortClassName() + ":" + i.getStringExtra("liveUserId");
    }

    private static void close() {
        // A dialog must be showing; otherwise dialog() is null and this call throws.
        dialog().dismiss();
        settle();
    }

    private static String page(Dialog d) {
        // The greedy pattern strips everything up to the last slash, so a full page URL reduces to
        // a name such as start_up.html.
        return shadowOf((WebView) v(d, R.id.webview)).getLastLoadedUrl().replaceAll(".*/", "");
    }

    @Test
    public void listAndRoom() {
        start();
        assertTrue(ILiveLoginManager.getInstance().isLogin()); // the live sign-in
        RecyclerView list = (RecyclerView) v(R.id.recyclerview);
        // Lets the first list load and its layout finish before rows are counted or read.
        idle(100);
        assertEquals(6, list.getAdapter().getItemCount());
        assertNotNull(((com.facebook.drawee.view.SimpleDraweeView) v(R.id.iv_avatar)).getController());
        assertEquals("粉色小熊", text(list.getChildAt(0).findViewById(R.id.tv_doll_name)));
        list.getChildAt(1).performClick();
        assertEquals(".ui.LivePullActivity:2", started());
    }

    @Test
    public void scrollHidesSignAndTreasure() {
        start();
        RecyclerView list = (RecyclerView) v(R.id.recyclerview);
        idle(100);
        list.smoothScrollBy(0, 200);
        assertEquals(View.GONE, v(R.id.iv_sign).getVisibility());
        assertEquals(View.GONE, v(R.id.fl_treasure).getVisibility());
        // One second of quiet is enough for both views to come back.
        idle(1000);
        assertEquals(View.VISIBLE, v(R.id.iv_sign).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.fl_treasure).getVisibility());
    }

    @Test
    public void signThenInvite() throws Exception {
        start();
        v(R.id.iv_sign).performClick();
        Dialog sign = dialog();
        assertEquals(7, ((android.view.ViewGroup) v(sign, R.id.ll_sign_list)).getChildCount());
        v(sign, R.id.btn_close).performClick();
        // Closing the sign dialog brings up the invite dialog; settle lets it appear.
        settle();
        Dialog invite = dialog();
        assertEquals("您还有50金币待领取", text(v(invite, R.id.tv_invite_text)));
        v(invite, R.id.btn_confirm).performClick();
        assertEquals(".ui.SettingInviteRewardActivity:null", started());
        assertFalse(invite.isShowing());
        // signed elsewhere meanwhile: the dialog says why and stays
        v(R.id.iv_sign).performClick();
        // Signs in directly at the server; the form fields a and b only make the call a POST. The
        // app's own sign attempt just after it then gets the already-signed answer.
        call("/v1/doll/sign", token, "a", "b");
        v(dialog(), R.id.btn_sign).performClick();
        settle();
        assertEquals("今天已经签到过了", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog() instanceof qsbk.app.doll.widget.DollSignDialog);
        // another user signs in the dialog: the button hides
        signIn("wx2");
        start();
        v(R.id.iv_sign).performClick();
        v(dialog(), R.id.btn_sign).performClick();
        settle();
        assertEquals("签到成功，获得10金币", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, v(R.id.iv_sign).getVisibility());
        assertTrue(dialog() instanceof qsbk.app.doll.widget.DollInviteDialog);
        start(); // signed today: no button
        assertEquals(View.GONE, v(R.id.iv_sign).getVisibility());
    }

    @Test
    public void newComerGiftOnce() throws Exception {
        u.instance().putInt("doll_new_comer_gift", 3);
        u.instance().putString("doll_new_comer_gift_msg", "新人礼包");
        start();
        Dialog gift = dialog();
        ((ShadowViewRootImpl) Shadow.extract(gift.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        idle(1000);
        assertEquals("x3", text(v(gift, R.id.tv_times)));
        assertEquals("新人礼包", text(v(gift, R.id.tv_coin)));
        assertEquals(View.VISIBLE, v(gift, R.id.btn_confirm).getVisibility());
        v(gift, R.id.btn_confirm).performClick();
        // After confirming, a new screen shows no gift, so the gift appears once per account.
        start();
        assertNull(dialog());
        // signed out, then in as a new account: the kept screen fetches the gift and the sign list again
        c.pause();
        qsbk.app.doll.b_2.doLogout();
        signIn("wx3");
        u.instance().putInt("doll_new_comer_gift", 2);
        c.resume();
        settle();
        assertTrue(dialog() instanceof qsbk.app.doll.widget.DollNewComerGiftDialog);
        assertEquals(View.VISIBLE, v(R.id.iv_sign).getVisibility());
    }

    @Test
    public void treasure() {
        start();
        // Just after start the countdown is under two minutes, for example 00:01:37.
        assertTrue(text(v(R.id.tv_count_down)).matches("00:0[01]:\\d\\d"));
        // 61 seconds outlasts the whole countdown, so the treasure gives way to the frame
        // animation.
        idle(61000);
        assertEquals(View.GONE, v(R.id.fl_treasure).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.frame_anim_view).getVisibility());
        v(R.id.frame_anim_view).performClick();
        settle();
        assertTrue(text(v(R.id.tv_treasure_message)).startsWith("恭喜获得"));
        assertEquals(View.GONE, v(R.id.frame_anim_view).getVisibility());
        assertEquals("00:10:00", text(v(R.id.tv_count_down)));
        View reward = (View) v(R.id.tv_treasure_message).getParent().getParent();
        c.get().onBackPressed(); // closes the reward only
        assertEquals(View.GONE, reward.getVisibility());
        idle(65000);
        // The countdown restarted at 00:10:00, and 65 seconds later it reads 00:08:55.
        assertEquals("00:08:55", text(v(R.id.tv_count_down)));
        assertFalse(c.get().isFinishing());
        // Keeps a reference to the view so its text can still be read after the screen is
        // destroyed.
        View count = v(R.id.tv_count_down);
        leave(); // the timer ends with the screen
        c = null;
        idle(65000);
        assertEquals("00:08:55", text(count));
    }

    @Test
    public void unreadDot() {
        start();
        idle(600);
        assertEquals(View.VISIBLE, v(R.id.view_unread).getVisibility());
        v(R.id.iv_setting).performClick();
        assertEquals(View.GONE, v(R.id.view_unread).getVisibility());
        assertEquals(".ui.SettingAboutActivity:null", started());
    }

    @Test
    public void userConfig() throws Exception {
        // Removing the day mark lets the start-up page show on this start.
        u.instance().removeKey("start_up_dialog_show_day");
        start(); // new user: the start-up page, no first-charge page after it
        assertEquals("start_up.html", page(dialog()));
        close();
        assertNull(dialog());
        assertEquals(today, u.instance().getInt("start_up_dialog_show_day", 0));
        for (int i = 0; i < 3; i++) call("/v1/doll/catch", token, "id", "1"); // the third catches
        start(); // once a day; the first-charge page waits for the next resume
        assertNull(dialog());
        // The first-charge page is offered on resume, so a pause and a resume bring it up.
        c.pause().resume();
        assertEquals("first_charge.html", page(dialog()));
        close();
        u.instance().removeKey("start_up_dialog_show_day");
        start(); // a doll record: closing the start-up page shows the first-charge page once
        assertEquals("start_up.html", page(dialog()));
        close();
        assertEquals("first_charge.html", page(dialog()));
        close();
        assertNull(dialog());
    }

    @Test
    public void socket() throws Exception {
        start();
        TextView status = ((RecyclerView) v(R.id.recyclerview)).getChildAt(1).findViewById(R.id.tv_doll_status);
        // Keeps broadcasting until the socket is connected and the row reads the expected status.
        // It tries at most 100 rounds, each with a 50 ms sleep and a settle.
        for (int i = 0; i < 100 && !text(status).equals("空闲"); i++, Thread.sleep(50), settle()) {
            server.broadcast("{\"type\":201,\"anchor_id\":2,\"status\":0}");
        }
        assertEquals("空闲", text(status));
        c.pause();
        // Sent while the screen is paused; after resume the banner stays hidden, so that message
        // is not shown later.
        server.broadcast("{\"type\":91,\"text\":\"甲抓到了\"}");
        Thread.sleep(300);
        settle();
        c.resume();
        assertEquals(View.GONE, v(R.id.doll_global_view).getVisibility());
        server.broadcast("{\"type\":91,\"text\":\"乙抓到了\"}");
        // Waits up to 40 rounds of 50 ms for the banner.
        for (int i = 0; i < 40 && v(R.id.doll_global_view).getVisibility() != View.VISIBLE; i++, Thread.sleep(50)) settle();
        assertEquals("乙抓到了", text(((android.view.ViewGroup) v(R.id.doll_global_view)).getChildAt(0)));
    }

    @Test
    public void backTwiceLeaves() {
        start();
        idle(3000);
        c.get().onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        // 2.1 seconds is past the window for a second press, so that press only shows the hint
        // again. The third press comes within 600 ms and finishes the screen, after two hints in
        // all.
        idle(2100);
        c.get().onBackPressed(); // too late: the hint again
        idle(600);
        assertFalse(c.get().isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        c.get().onBackPressed();
        idle(600);
        assertTrue(c.get().isFinishing());
    }
}
