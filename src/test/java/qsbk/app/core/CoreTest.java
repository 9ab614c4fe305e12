/*
 * Tests the HTTP client b_2, the doll socket and FrameAnimationView. The HTTP and socket tests
 * point network_server at an okhttp MockWebServer and script its answers. Each callback is
 * recorded into seen, tagged when it runs off the main thread, and await pumps the main looper
 * until enough entries exist. The expected lists fix the pre, result, end order for each call.
 * They also fix how JSON err codes, HTTP errors and an unreachable host are reported, and that
 * every callback lands on the main thread. The frame test decodes the asset frames itself and
 * compares each shown bitmap against them.
 */
package qsbk.app.core;

import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetManager;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.*;

import okhttp3.*;
import okhttp3.mockwebserver.*;
import qsbk.app.AppTest;
import qsbk.app.core.model.User;
import qsbk.app.core.net.a_2;
import qsbk.app.core.net.b_2;
import qsbk.app.core.utils.u;
import qsbk.app.core.widget.FrameAnimationView;
import qsbk.app.doll.model.ag;

/** Core: HTTP client, socket, frame animation. */
public class CoreTest extends AppTest {

    private final MockWebServer mock = new MockWebServer();
    private final List<String> seen = new ArrayList<>();
    private qsbk.app.core.net.b.a answer;
    /**
     * Only the path of API matters: requests reach whichever server network_server names, as the
     * recorded paths on the MockWebServer show.
     */
    private static final String API = "https://api.claw.example/v1/doll/";

    @After
    public void stopMock() throws Exception {
        mock.shutdown();
    }

    private void useMock() {
        u.instance().putString("network_server", mock.url("/").toString());
    }

    private void log(String s) {
        // Any callback off the main thread gets an " OFF MAIN" suffix and so breaks the expected
        // lists.
        seen.add(Looper.myLooper() == Looper.getMainLooper() ? s : s + " OFF MAIN");
    }

    /** Runs the main looper until n events came. */
    private void await(int n) throws Exception {
        // Gives up after at most 250 rounds of 20 ms, about 5 seconds, so the assertions then show
        // what did arrive.
        for (int i = 0; i < 250 && seen.size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private a_2 callback(final String name) {
        return new a_2() {
            public Map<String, String> getParams() {
                // The space shows the encoding: it arrives as %20 both in the GET query and in the
                // POST body.
                return Collections.singletonMap("q", "1 2");
            }

            public Map<String, String> getHeaders() {
                return Collections.singletonMap("X-App", "doll");
            }

            public void onPreExecute() {
                log(name + " pre");
            }

            public void onSuccess(qsbk.app.core.net.b.a response) {
                answer = response;
                // The raw answer is kept for the getters; the super call then passes it on to
                // onSuccess(JSONObject), which is what logs "ok".
                super.onSuccess(response);
            }

            public void onSuccess(JSONObject response) {
                log(name + " ok " + response.optInt("n"));
            }

            public void onFailed(int code, String msg) {
                // -1 is the code here for both the 502 and the unreachable host, and it is logged
                // without its message.
                log(name + " failed " + code + (code == -1 ? "" : " " + msg));
            }

            public void onFinished() {
                log(name + " end");
            }
        };
    }

    @Test
    public void requestAndAnswerForms() throws Exception {
        useMock();
        u.instance().putString("token", "tk9");
        // The answers are served in order: data with err 0, a JSON error, then a 502 with a body
        // that is not JSON.
        mock.enqueue(new MockResponse().setBody("{\"err\":0,\"n\":7,\"s\":\"abc\",\"user\":{\"name\":\"小明\"}}"));
        mock.enqueue(new MockResponse().setBody("{\"err\":-3200,\"err_msg\":\"已领取\"}"));
        mock.enqueue(new MockResponse().setResponseCode(502).setBody("<html>"));
        b_2.getInstance().get(API + "list?page=2", callback("get"));
        RecordedRequest get = mock.takeRequest(5, SECONDS);
        // The params are appended after the existing page=2 as q=1%202, and the stored token and
        // the callback's header both go out as headers.
        assertEquals("/v1/doll/list?page=2&q=1%202 tk9 doll", get.getPath() + " " + get.getHeader("token") + " "
                + get.getHeader("X-App"));
        // Once the server has the request only pre has run, because the answer waits on the main
        // looper until await pumps it.
        assertEquals(asList("get pre"), seen);
        await(3);
        assertEquals(7, answer.getSimpleDataInt("n"));
        assertEquals("abc", answer.getSimpleDataStr("s"));
        assertEquals("小明", answer.getResponse("user", new TypeToken<User>() {
        }).name);
        assertEquals("abc", answer.getResponse(new TypeToken<Map<String, Object>>() {
        }).get("s"));

        b_2.getInstance().post(API + "share/reward", callback("post"));
        RecordedRequest post = mock.takeRequest(5, SECONDS);
        // For a POST the params go into the form body and the path carries none.
        assertEquals("POST /v1/doll/share/reward q=1%202 tk9", post.getMethod() + " " + post.getPath() + " "
                + post.getBody().readUtf8() + " " + post.getHeader("token"));
        // err -3200 goes to onFailed with err_msg as its message.
        await(6);
        b_2.getInstance().get(API + "config", callback("bad"));
        await(9);
        // Port 1 on loopback refuses the connection, which exercises the connection-failure path.
        u.instance().putString("network_server", "http://127.0.0.1:1");
        b_2.getInstance().get(API + "config", callback("down"));
        await(12);
        assertEquals(asList("get pre", "get ok 7", "get end", "post pre", "post failed -3200 已领取", "post end",
                "bad pre", "bad failed -1", "bad end", "down pre", "down failed -1", "down end"), seen);
    }

    @Test
    public void aSameTagRequestCancelsTheRunningOne() throws Exception {
        useMock();
        for (int i = 0; i < 2; i++) mock.enqueue(new MockResponse().setBody("{\"n\":1}"));
        // Both calls use tag "list" with the flag true. The second one cancels the first, which
        // gets pre but neither a result nor end.
        b_2.getInstance().get(API + "list", callback("first"), "list", true);
        b_2.getInstance().get(API + "list", callback("second"), "list", true);
        settle();
        assertEquals(asList("first pre", "second pre", "second ok 1", "second end"), seen);
    }

    @Test
    public void socketEventsOnTheMainThread() throws Exception {
        useMock();
        final WebSocket[] peer = new WebSocket[1];
        // The first connection is upgraded and the server side sends a status message at once; the
        // second enqueued answer is a 404, so the reconnect fails.
        mock.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            public void onOpen(WebSocket socket, Response response) {
                peer[0] = socket;
                socket.send("{\"type\":201,\"anchor_id\":3,\"status\":2}");
            }
        }));
        mock.enqueue(new MockResponse().setResponseCode(404));
        final qsbk.app.doll.b.a socket = qsbk.app.doll.b.a.create();
        socket.setOnMessageListener(new qsbk.app.core.utils.websocket.b.a() {
            public void onReceiveMessage(Object message) {
                log("message " + ((ag) message).getMessageType());
            }

            public void onConnect() {
                log("connect " + socket.isConnected());
            }

            public void onDisconnect(int code, String reason) {
                log("disconnect " + code + " " + reason);
            }

            public void onError(Exception ex) {
                log("error");
            }
        });
        socket.connect();
        await(2);
        // The socket connects on the /v1/doll/status path.
        assertEquals("/v1/doll/status", mock.takeRequest(5, SECONDS).getPath());
        // Closing from the server side with 1000 and "bye" reaches onDisconnect with that code and
        // reason.
        peer[0].close(1000, "bye");
        await(3);
        // This reconnect meets the 404, which ends in onError.
        socket.connect();
        await(4);
        assertEquals(asList("connect true", "message 201", "disconnect 1000 bye", "error"), seen);
        // After detach, connect sends nothing and logs nothing: the request count stays at 2 and
        // seen stays at 4.
        socket.detach();
        socket.connect();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, mock.getRequestCount());
        assertEquals(4, seen.size());
    }

    private static Bitmap shown(FrameAnimationView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void frameAnimationInNameOrder() throws Exception {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        String[] names = assets.list("doll_treasure");
        // Sorted by name, the order the view is expected to play them in.
        Arrays.sort(names);
        Bitmap[] frames = new Bitmap[names.length];
        for (int i = 0; i < names.length; i++) {
            frames[i] = BitmapFactory.decodeStream(assets.open("doll_treasure/" + names[i]));
        }
        Bitmap last = frames[frames.length - 1];
        FrameAnimationView view = new FrameAnimationView(RuntimeEnvironment.getApplication());
        view.setFillAfter(true); // as the main screen's treasure
        view.setFramesInAssets("doll_treasure");
        view.loopDelay(800);
        view.play();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The first idle shows frame 0, and each 80 ms step moves on by one frame.
        looper.idle();
        for (Bitmap frame : frames) {
            assertTrue(shown(view).sameAs(frame));
            looper.idleFor(80, MILLISECONDS);
        }
        // The last frame holds for its 80 ms plus 799 ms of the 800 ms loop delay and still shows.
        looper.idleFor(799, MILLISECONDS); // the delay between rounds
        assertTrue(shown(view).sameAs(last));
        looper.idleFor(1, MILLISECONDS);
        view.stop();
        looper.idleFor(1, SECONDS);
        // stop returns the view to the first frame.
        assertTrue(shown(view).sameAs(frames[0]));
        view.loop(false);
        view.play();
        // Without looping, one second plays a single round, and the fill-after set above leaves
        // the last frame on screen.
        looper.idleFor(1, SECONDS);
        assertFalse(view.isPlaying());
        assertTrue(shown(view).sameAs(last));
        view.release();
        // After release, play neither sets a drawable nor starts playing.
        view.play();
        assertNull(view.getDrawable());
        assertFalse(view.isPlaying());
    }
}
