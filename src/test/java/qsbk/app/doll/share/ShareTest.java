/*
 * Robolectric tests of sharing: ShareActivity opened from a room, the catch dialog's share with
 * its coin reward, and the text and URL forms built from a Share. Outgoing shares are checked
 * through logs under the qq and wechat tags, and stats through the statsdk tag. WeChat answers are
 * faked by starting WXEntryActivity with an _wx_errcode extra. Reward retries are counted on a
 * separate MockWebServer for each refusal code.
 */
package qsbk.app.doll.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import qsbk.app.AppTest;
import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.model.Share;
import qsbk.app.core.utils.u;
import qsbk.app.doll.R;
import qsbk.app.doll.b_2;
import qsbk.app.doll.ui.LivePullActivity;
import qsbk.app.doll.widget.DollCatchDialog;
import qsbk.app.doll.widget.DollShareDialog;
import qsbk.app.doll.wxapi.WXEntryActivity;

/**
 * Tests build each next screen from the intent they capture, so the order of clicks and next()
 * calls matters.
 */
public class ShareTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Wraps the share fields and a test-server thumbnail in a video extra; from selects which
     * fallback rules the screen applies.
     */
    private ShareActivity open(String from, String url, String title, String caption, String wbInfo) {
        CommonVideo video = new CommonVideo();
        video.share = new Share();
        video.share.url = url;
        video.share.title = title;
        video.share.caption = caption;
        video.share.wb_info = wbInfo;
        video.thumbnail_url = server.url() + "/img/v.png";
        return Robolectric.buildActivity(ShareActivity.class, new Intent().putExtra("video", video).putExtra("from", from))
                .setup().get();
    }

    private static String logs(String tag) {
        String s = "";
        // Joins every message for the tag in order, one per line, so tests can compare the whole
        // sequence.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) s += item.msg + "\n";
        return s;
    }

    private Activity next(Class<? extends Activity> type, int wxAnswer) {
        // Consumes the next started intent and adds _wx_errcode; below, 0 yields the success toast
        // and -2 the cancel toast.
        Activity a = Robolectric.buildActivity(type, shadowOf(app).getNextStartedActivity().putExtra("_wx_errcode", wxAnswer))
                .setup().get();
        settle();
        return a;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        settle();
    }

    private static String shown(Activity a, int id) {
        TextView v = a.findViewById(id);
        // Visibility as a number followed by the text, so a prefix of 0 means VISIBLE, e.g. 0分享.
        return v.getVisibility() + "" + v.getText();
    }

    private static String pic(Activity a) {
        // The drawee controller's string form, which tests search for the image URI it loads.
        return String.valueOf(((SimpleDraweeView) a.findViewById(R.id.doll_pic)).getController());
    }

    private static void idle() {
        // Three simulated seconds for delayed animations and retries, followed by settle().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        settle();
    }

    @Test
    public void sharesAVideo() {
        String url = server.url() + "/html/share.html?doll=2";
        String ok = app.getString(R.string.share_success);
        ActivityController<LivePullActivity> room = Robolectric.buildActivity(LivePullActivity.class,
                new Intent().putExtra("liveUserId", "2")).setup();
        settle();
        click(room.get(), R.id.btn_share);
        ShareActivity a = Robolectric.buildActivity(ShareActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        String pic = server.url() + "/img/doll_2.png"; // a live share shows the room's doll
        click(a, R.id.share_qq);
        assertEquals(ok, ShadowToast.getTextOfLatestToast());
        click(a, R.id.share_qzone);
        click(a, R.id.share_wechat_timeline);
        next(WXEntryActivity.class, -2);
        assertEquals(app.getString(R.string.share_cancel), ShadowToast.getTextOfLatestToast());
        click(a, R.id.share_wechat);
        next(WXEntryActivity.class, 0);
        assertEquals(ok, ShadowToast.getTextOfLatestToast());
        // Title, caption and URL as logged. Since the URL already has a query, each channel
        // appends &from= with its own value: qq, qzone, wxtl, wx, copy; qzone receives the picture
        // as a list.
        String tc = "白色兔兔 | 快来和我一起抓白色兔兔 | " + url;
        assertEquals("qq: " + tc + "&from=qq | " + pic + "\nqzone: " + tc + "&from=qzone | [" + pic + "]\n", logs("qq"));
        // Scene 1 is the timeline share and scene 0 the chat share, logged in click order.
        assertEquals("scene 1: " + tc + "&from=wxtl\nscene 0: " + tc + "&from=wx\n", logs("wechat"));
        // forceReport flushes pending stats; the tail is two clicks and one success, because only
        // the chat share was answered with 0.
        com.qiushibaike.statsdk.i.forceReport(a);
        assertTrue(logs("statsdk").endsWith("share,,wxtl,click,0_0\nshare,,wx,click,0_0\nshare,,wx,success,0_0\n"));
        click(a, R.id.share_copy);
        assertEquals("快来和我一起抓白色兔兔【传送门：" + url + "&from=copy】",
                app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(a.isFinishing());
        // Without a video extra, the share screen finishes at once.
        assertTrue(Robolectric.buildActivity(ShareActivity.class).setup().get().isFinishing()); // no video
        room.destroy();
    }

    @Test
    public void shareTextAndUrlForms() {
        String url = "http://v.example/p";
        String name = app.getString(R.string.app_name);
        ShareActivity a = open("web", url, "T", "C", "W");
        // The URL has no query, so from= is added with ?.
        assertEquals(url + "?from=wx", a.getShareUrl("wx"));
        assertEquals("C", a.getShareTitle());
        assertEquals("W", a.getShareCaption());
        // The copy text is caption【wb_info：url】; without a caption it is wb_info：url; without
        // either it is the bare url.
        assertEquals("C【W：" + url + "?from=copy】", a.getShareText("copy"));
        a.mShare.caption = null;
        assertEquals(name, a.getShareTitle());
        assertEquals("W：" + url + "?from=copy", a.getShareText("copy"));
        a.mShare.wb_info = null;
        assertEquals("", a.getShareCaption());
        assertEquals(url + "?from=copy", a.getShareText("copy"));
        // For live, a missing title and caption both fall back to the app name; with no URL the
        // share URL is empty.
        a.mFrom = "live";
        a.mShare.title = null;
        assertEquals(name, a.getShareTitle());
        assertEquals(name, a.getShareCaption());
        a.mShare.url = null;
        assertEquals("", a.getShareUrl("qq"));
    }

    @Test
    public void catchDialogShowsTheCatchAndSharesIt() throws Exception {
        // Static field, reset because its value outlives each test.
        DollShareDialog.mShareRedirectUrl = null;
        signIn("c1");
        String token = u.instance().getString("token", "");
        // Two catches on doll 4 before the room's catch button is tapped.
        call("/v1/doll/catch", token, "id", "4");
        call("/v1/doll/catch", token, "id", "4");
        ActivityController<LivePullActivity> room = Robolectric.buildActivity(LivePullActivity.class,
                new Intent().putExtra("liveUserId", "4")).setup();
        click(room.get(), R.id.btn_catch);
        Activity a = next(DollCatchDialog.class, 0);
        String pic = server.url() + "/img/doll_4.png";
        assertTrue(pic(a).contains(pic));
        // A one-element array so that the anonymous listener can count the added views.
        int[] stars = {0};
        ((ViewGroup) a.findViewById(android.R.id.content)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) {
                stars[0]++;
            }

            public void onChildViewRemoved(View parent, View child) {
            }
        });
        idle();
        // Views added to the content during the idle stand for the star effect, and the light
        // animation must be playing.
        assertTrue(stars[0] > 0 && ((qsbk.app.core.widget.FrameAnimationView) a.findViewById(R.id.doll_bg_light)).isPlaying());
        // Each part is visibility then text, and all four (name, detail, share button, reward tip)
        // are visible.
        assertEquals("0柴犬抱枕0笑眯眯的柴犬，可以当抱枕0分享0分享可得10金币", shown(a, R.id.doll_name) + shown(a, R.id.doll_detail)
                + shown(a, R.id.tv_share) + shown(a, R.id.share_reward_tips));
        // The picture also loads the golden catch drawable through its resource path.
        assertTrue(pic(a).contains(b_2.getResPath(R.drawable.doll_catch_golden)));
        click(a, R.id.tv_share);
        click(next(DollShareDialog.class, 0), R.id.share_qq);
        assertEquals("分享成功，获得10金币", ShadowToast.getTextOfLatestToast());
        // The nickname after 微信用户 is matched as word characters, because the name that signIn
        // produces is not fixed here.
        assertTrue(logs("qq").matches("qq: 我在抓娃娃抓到了柴犬抱枕 \\| 微信用户\\w+抓到了柴犬抱枕，快来一起抓吧 \\| "
                + server.url() + "/html/share.html\\?round=3 \\| " + pic + "\n"));
        // The 10-coin share reward shows up as the balance reported by the pay items call.
        assertEquals(10, call("/v1/pay/items", token).getInt("balance"));
        room.destroy(); // off the event bus
    }

    @Test
    public void rewardIsAskedOnceMoreExceptForItsRefusals() throws Exception {
        // Each refusal code gets a fresh mock server that answers 0 first and then that code.
        for (int code : new int[]{-3199, -3200, -3201, -3202}) {
            MockWebServer web = new MockWebServer();
            for (int n = 0; n < 4; n++) web.enqueue(new MockResponse().setBody("{\"err\":" + (n == 0 ? 0 : code) + "}"));
            web.start();
            u.instance().putString("network_server", "http://127.0.0.1:" + web.getPort());
            Activity a = Robolectric.buildActivity(DollShareDialog.class, new Intent().putExtra("name", "N")).setup().get();
            settle(); // the share text first
            click(a, R.id.share_qq);
            idle();
            idle();
            // -3199 lies above -3200 and gets one more reward request, 3 in all; -3200 to -3202
            // stop after the first, 2 in all.
            assertEquals(code > -3200 ? 3 : 2, web.getRequestCount());
            // Shut down so the next code starts on a new port with a fresh request count.
            web.shutdown();
        }
    }
}
