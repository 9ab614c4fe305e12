/*
 * Robolectric tests that drive the doll room screen (LivePullActivity), its pop-up dialogs, the
 * pay screen and several custom widgets, using the helpers inherited from AppTest (signIn, call,
 * settle, server). Each room test opens the room through room(), which keeps the controller in
 * live so the @After hook can tear it down. Dialogs are read through top(), which returns the most
 * recently shown dialog, so each assertion must run straight after the step that shows it.
 * Countdowns and delayed work are driven by idle(), which moves the main looper's clock forward
 * instead of sleeping.
 */
package qsbk.app.doll;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.TextView;

import com.facebook.imagepipeline.request.ImageRequest;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.HashMap;

import qsbk.app.AppTest;
import qsbk.app.core.model.User;
import qsbk.app.core.utils.*;
import qsbk.app.doll.model.c;
import qsbk.app.doll.ui.*;
import qsbk.app.doll.widget.*;
import qsbk.app.pay.ui.PayActivity;

/** The doll's room, its dialogs, the pay screen, and the controls no screen holds. */
public class RoomTest extends AppTest {

    /**
     * Holds only the most recent room controller, because room() overwrites it; leave() tears down
     * that one.
     */
    private ActivityController<LivePullActivity> live;

    @After
    public void leave() {
        // Runs pause, stop and destroy in the normal lifecycle order, and is skipped when the test
        // never opened a room.
        if (live != null) live.pause().stop().destroy(); // off the event bus
    }

    View room(String id) {
        // setup() takes the activity through create, start, resume and visible, with the id passed
        // as the liveUserId string extra; settle() runs before the decor view is returned, so
        // callers read the room after whatever settle() drains.
        live = Robolectric.buildActivity(LivePullActivity.class, new Intent().putExtra("liveUserId", id)).setup();
        settle();
        return live.get().getWindow().getDecorView();
    }

    static View top() {
        // Throws NullPointerException if no dialog has been shown yet, because getLatestDialog()
        // then has nothing to return.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static String text(View v, int id) {
        // The cast is unchecked, so the id must name a TextView inside v; otherwise a
        // ClassCastException or NullPointerException follows.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String next() {
        // Pops the next started activity off the application's queue, so each call consumes one
        // start. The short class name begins with a dot for classes in the app's own package, e.g.
        // .ui.LoginActivity.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getShortClassName();
    }

    static Activity activity() {
        // A plain, resumed Activity that serves as host context for dialogs and widgets that need
        // no app screen.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    static void idle(long seconds) {
        // Advances the main looper's clock by the given number of seconds and runs everything that
        // becomes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Signs in a fresh account under code, posts three catches for doll id 1 with its stored
     * token, and returns the account name so history rows can be matched to it.
     */
    private String caughtBy(String code) throws Exception {
        String name = signIn(code).name;
        for (int i = 0; i < 3; i++) call("/v1/doll/catch", u.instance().getString("token", ""), "id", "1");
        return name;
    }

    @Test
    public void historyNewestFirst() throws Exception {
        // first catches before last, so last must head the list; six catches yield two rows, which
        // the test expects as one row per account.
        String first = caughtBy("a"), last = caughtBy("b");
        RecyclerView list = room("1").findViewById(R.id.recyclerview);
        assertEquals(2, list.getChildCount());
        assertEquals(last, text(list.getChildAt(0), R.id.tv_name));
        assertEquals(first, text(list.getChildAt(1), R.id.tv_name));
    }

    @Test
    public void historyErrorRetryEmpty() {
        // Points requests at port 1 on loopback, so the history request cannot reach a server and
        // the error row appears.
        u.instance().putString("network_server", "http://127.0.0.1:1");
        View room = room("2");
        ViewGroup empty = room.findViewById(R.id.doll_history_empty);
        // Child 1 carries the error text; child 0 is what must show while the retry is in flight,
        // as asserted before settle() below.
        TextView error = (TextView) empty.getChildAt(1);
        assertTrue(error.isShown() && error.getText().toString().endsWith("点击重试"));
        // The real server is restored before the tap so that the retry can succeed.
        u.instance().putString("network_server", server.url());
        empty.performClick();
        // Checked before settle(), because the in-progress state is visible only until the
        // response arrives.
        assertTrue(empty.getChildAt(0).isShown());
        settle();
        // Room 2 has no catches, so a successful reply hides the error container and shows the
        // empty-history view instead.
        assertTrue(!empty.isShown() && room.findViewById(R.id.tv_doll_empty).isShown());
    }

    private static View ended() {
        // Same map shape the room receives on the default bus: a doll_status event for anchor 1
        // with status 2. top() is read straight after posting, so the dialog must already be shown
        // when post() returns.
        HashMap<String, Object> event = new HashMap<>();
        event.put("type", "doll_status");
        event.put("anchor_id", 1L);
        event.put("status", 2);
        EventBus.getDefault().post(event);
        return top();
    }

    @Test
    public void endDialogFollows() throws Exception {
        // Starts signed out so that the first follow tap goes to the login screen rather than to
        // the server.
        a_2.getInstance().clearAccount();
        room("1");
        View d = ended(), follow = d.findViewById(R.id.btn_follow);
        assertEquals("粉色小熊", text(d, R.id.name));
        follow.performClick();
        assertEquals(".ui.LoginActivity", next());
        // Once the user is signed in while the dialog is still open, the same button sends the
        // follow request.
        signIn("f");
        follow.performClick();
        settle();
        assertTrue(d.findViewById(R.id.btn_followed).isShown() && !follow.isShown());
        // A second end event opens a new dialog for an anchor that is already followed; tapping
        // follow there must leave the button showing and toast the already-followed text.
        d = ended();
        d.findViewById(R.id.btn_follow).performClick();
        settle();
        assertTrue(d.findViewById(R.id.btn_follow).isShown() && !d.findViewById(R.id.btn_followed).isShown());
        assertEquals("已关注", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void catchFailedShowsProgress() throws Exception {
        signIn("c");
        // One catch on doll 1 by a new account, so the dialog reads 1 of 3 with 2 more catches
        // needed.
        room("1").findViewById(R.id.btn_catch).performClick();
        settle();
        View d = top();
        assertEquals("累计次数: 1/3 再抓2次送币", text(d, R.id.tv_count) + " " + text(d, R.id.tv_desc));
        // The progress row and the pay button are alternatives: while progress shows, the button
        // stays hidden.
        assertTrue(d.findViewById(R.id.ll_progress).isShown() && !d.findViewById(R.id.btn_active).isShown());
        idle(1);
        // After one simulated second the countdown reads 59 minutes and fifty-something seconds;
        // the regex leaves the last seconds digit open.
        assertTrue(text(d, R.id.tv_time).matches("剩余时间: 59分5\\d秒"));
    }

    @Test
    public void sendCoinTimeAndPayButton() {
        // Worked cases: 90061 s = 86400 + 3600 + 60 + 1 shows 1天1小时1分, with seconds dropped once
        // days appear; 3725 s = 1 h 2 min 5 s; 0 shows 0秒; 60 stays 60秒 instead of becoming one
        // minute.
        long[] times = {90061, 3725, 0, 60};
        String[] shown = {"1天1小时1分", "1小时2分5秒", "0秒", "60秒"};
        for (int i = 0; i < 4; i++) {
            c item = new c();
            item.countdown = times[i];
            // Only the second case is inactive.
            item.active = i == 1 ? 0 : 1;
            // Each case gets a new host; earlier dialogs are not dismissed, so top() reads the one
            // just shown.
            new DollCatchFailedSendCoinDialog(activity(), item).show();
            assertEquals("剩余时间: " + shown[i], text(top(), R.id.tv_time));
            // not active, or no time left: the pay button at once; else when the time is up
            assertEquals(i == 1 || i == 2, top().findViewById(R.id.btn_active).isShown());
        }
        // After 61 seconds the last dialog (60 s, active) has run out, so its text stops at 0秒 and
        // its pay button must appear.
        idle(61);
        View d = top();
        assertEquals("剩余时间: 0秒", text(d, R.id.tv_time));
        assertTrue(d.findViewById(R.id.btn_active).isShown());
        // The pay button dismisses the dialog and starts the pay screen. next() returns the full
        // name because PayActivity sits outside the app's package.
        d.findViewById(R.id.btn_active).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("qsbk.app.pay.ui.PayActivity", next());
    }

    static String freeCatch() {
        // Shown on a throwaway host, with window focus delivered by hand; the coin text is
        // expected only after focus plus one more second.
        Dialog d = new DollFreeCatchDialog(activity());
        d.show();
        d.onWindowFocusChanged(true);
        idle(1);
        assertTrue(top().findViewById(R.id.tv_coin).isShown());
        return text(top(), R.id.tv_coin);
    }

    @Test
    public void richHelpAndFreeCatchText() {
        // Room 2 shows the rich-help button, and tapping it opens the coin help dialog.
        room("2").findViewById(R.id.btn_rich_help).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DollRichHelpDialog); // the coin help
        // With the stored config removed, the dialog falls back to its built-in text; after
        // updateConfigInfo() and settle() it shows the configured wording.
        u.instance().removeKey("config_info");
        assertTrue(freeCatch().startsWith("新手前3次免费抓"));
        f.instance().updateConfigInfo();
        settle();
        assertEquals("每天首次抓娃娃免费，新人还有3次免费机会，快来试试吧", freeCatch());
    }

    private RecyclerView pay() throws Exception {
        // The pay assertions depend on both this odd id and the fetched config, so both steps come
        // before the pay screen is built.
        signIn("p"); // the first account: an odd id
        f.instance().updateConfigInfo();
        settle();
        // The list is returned only after a second settle(), so that the item request has filled
        // it.
        RecyclerView list = Robolectric.buildActivity(PayActivity.class).setup().get().findViewById(R.id.recyclerview);
        settle();
        return list;
    }

    /**
     * h1000dp gives a tall screen, so all nine list children are laid out and getChildAt can reach
     * each of them.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    public void payScreenPaysUnpaid() throws Exception {
        RecyclerView list = pay();
        View head = list.getChildAt(0);
        assertEquals("0 剩余3天 周卡体验中，还剩3天", text(head, R.id.tv_balance) + " "
                + text(head, R.id.tv_pay_card_time) + " " + text(head, R.id.tv_pay_card_describe));
        // 0xFFFF6F61 is the describe text colour expected while the card trial is running.
        assertEquals(0xFFFF6F61, ((TextView) head.findViewById(R.id.tv_pay_card_describe)).getCurrentTextColor());
        assertTrue(head.findViewById(R.id.iv_bg_balance).isShown());
        // Row of each child: the header alone, then rows of 2, 3 and 3. Two neighbours share a row
        // exactly when their tops are equal.
        int[] rows = {0, 1, 1, 2, 2, 2, 3, 3, 3};
        for (int i = 1; i < 9; i++) {
            assertEquals(rows[i] == rows[i - 1], list.getChildAt(i).getTop() == list.getChildAt(i - 1).getTop());
        }
        // Child 1 is the weekly card at ¥30, and the coupon lowers it to ¥28 in the confirm
        // dialog.
        list.getChildAt(1).performClick();
        View d = top();
        assertEquals("¥30", text(d, R.id.tv_price));
        d.findViewById(R.id.tv_coupon).performClick();
        assertEquals("¥28", text(d, R.id.tv_price));
        // The pay flow does not complete in the test, so the list's root view shows the unfinished
        // status.
        d.findViewById(R.id.btn_pay).performClick();
        settle();
        assertEquals("支付未完成", text(list.getRootView(), R.id.tv_pay_status));
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void payRowsMarginsPricesAndAbTest() throws Exception {
        RecyclerView list = pay();
        // Left/right margins in dp by position; child 0 is the header and is skipped. In the
        // 2-wide row the gap is 5+5 = 10 with outer edges of 10. In the 3-wide rows the gaps are
        // 3+7 = 10 and 7+3 = 10, with outer edges of 12.
        int[][] margins = {{}, {10, 5}, {5, 10}, {12, 3}, {7, 7}, {3, 12}, {12, 3}};
        for (int p = 1; p < 7; p++) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) list.getChildAt(p).getLayoutParams();
            // Compared as a left/right string, so that a failure shows both margins at once.
            assertEquals(ad.dp2Px(margins[p][0]) + "/" + ad.dp2Px(margins[p][1]), lp.leftMargin + "/" + lp.rightMargin);
        }
        assertEquals("30元周卡", text(list.getChildAt(1), R.id.tv_money));
        View item = list.getChildAt(4);
        // Child 4 offers 1260 coins at ¥12, with ¥12.6 shown struck through and no bonus label.
        assertEquals("1260 ¥12 ¥12.6", text(item, R.id.tv_num) + " " + text(item, R.id.tv_money) + " " + text(item, R.id.tv_discount));
        TextView struck = item.findViewById(R.id.tv_discount);
        assertTrue((struck.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0 && !item.findViewById(R.id.tv_addition).isShown());
        User user = a_2.getInstance().getUser();
        // Two more accounts, with origin ids 10001 and 10002, paired with abtest values 2 and 1.
        // In both, the bonus label replaces the struck price, and the adapter is rebound so that
        // it rereads the user and config.
        for (int[] other : new int[][]{{10001, 2}, {10002, 1}}) {
            user.origin_id = other[0];
            a_2.getInstance().setUser(user);
            u.instance().putString("config_info", "{\"abtest\":" + other[1] + "}");
            list.getAdapter().notifyDataSetChanged();
            settle();
            item = list.getChildAt(4);
            assertEquals("多送5%", text(item, R.id.tv_addition));
            assertTrue(item.findViewById(R.id.tv_addition).isShown() && !item.findViewById(R.id.tv_discount).isShown());
        }
    }

    private static Bitmap draw(View v, int w, int h) {
        // OR-ing a size with EXACTLY builds a measure spec, which holds only while the size fits
        // the spec's size bits.
        v.measure(w | View.MeasureSpec.EXACTLY, h | View.MeasureSpec.EXACTLY);
        v.layout(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Draws into a software ARGB_8888 bitmap so pixels can be read back; NATIVE graphics mode
        // provides the real rendering.
        v.draw(new Canvas(b));
        return b;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void countDownRing() {
        CountDownRing ring = new CountDownRing(activity());
        // 5000 of 20000 ms left means three quarters of the time has elapsed.
        ring.setTotalTime(20000);
        ring.setLeftTime(5000);
        Bitmap b = draw(ring, 100, 100);
        // 270 degrees gone, clockwise from the top; the quarter up-left still to go
        assertEquals(0xffffc600, b.getPixel(96, 50));
        // The right edge (96,50) and the bottom (50,96) both lie inside the elapsed arc.
        assertEquals(0xffffc600, b.getPixel(50, 96));
        // (17,17) lies on the ring in the upper-left quarter, which is still to go and is drawn in
        // a different colour.
        assertEquals(0xfffbf1c9, b.getPixel(17, 17));
        ring.setLeftTime(3000);
        // With 3000 of 20000 ms left, the elapsed arc is drawn in a different colour.
        assertEquals(0xfff9694d, draw(ring, 100, 100).getPixel(96, 50));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void loadingBar() {
        LoadingBar bar = new LoadingBar(activity(), Robolectric.buildAttributeSet().build());
        Bitmap b = draw(bar, 100, 24);
        // Dots sit at x = 12, 36, 60, 84 on the centre line, with 24 px spacing and the first one
        // centred 12 px in.
        for (int x = 12; x < 100; x += 24) assertEquals(Color.WHITE, b.getPixel(x, 12));
        assertEquals(Color.TRANSPARENT, b.getPixel(0, 0));
        // show(0) starts the motion; 24 redraws at half a pixel each move it by 12 px, half the
        // dot spacing.
        bar.show(0);
        // half a pixel a frame (20dp a second at 40 frames), 24 frames
        for (int i = 0; i < 24; i++) draw(bar, 100, 24);
        bar.stop();
        b = draw(bar, 100, 24);
        // After the 12 px shift a dot covers the corner (0,0), and (12,0) is empty.
        assertEquals(Color.WHITE, b.getPixel(0, 0));
        assertEquals(Color.TRANSPARENT, b.getPixel(12, 0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scaleImageView() throws Exception {
        Activity activity = activity();
        ScaleImageView view = new ScaleImageView(activity);
        // The image comes from the test server, so the loop below pumps the main looper every 20
        // ms, for at most 250 × 20 ms = 5 s, until the image lands.
        String url = server.url() + "/img/big.png";
        view.setImageUrl(url);
        view.setAspectRatio(2f);
        activity.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        for (int i = 0; i < 250 && !view.hasImage(); i++, Thread.sleep(20)) shadowOf(Looper.getMainLooper()).idle();
        // The image must be both shown and written to the disk cache file for that request.
        assertTrue(ScaleImageView.getDiskCacheFile(ImageRequest.fromUri(url)).exists() && view.hasImage());
        // Aspect ratio 2 at an exact width of 200 gives 200 / 2 = 100 for the height; a height
        // spec of 0 is UNSPECIFIED.
        view.measure(200 | View.MeasureSpec.EXACTLY, 0);
        assertEquals(100, view.getMeasuredHeight());
        ScaleImageView local = new ScaleImageView(activity); // a file is not disk-cached: one fetch, no loop
        // Loads the cached file itself through a file URI.
        local.setImageUrl(android.net.Uri.fromFile(ScaleImageView.getDiskCacheFile(ImageRequest.fromUri(url))).toString());
        java.io.PrintStream err = System.err;
        java.io.ByteArrayOutputStream caught = new java.io.ByteArrayOutputStream();
        // stderr is captured, so a StackOverflowError that is only printed during loading is still
        // detected; finally restores the original stream.
        System.setErr(new java.io.PrintStream(caught));
        try {
            activity.setContentView(local);
            // Five passes 100 ms apart give the local load time to run.
            for (int i = 0; i < 5; i++, Thread.sleep(100)) shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.setErr(err);
        }
        assertFalse(caught.toString().contains("StackOverflowError"));
    }
}
