package qsbk.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import qsbk.app.core.model.User;
import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.u;
import qsbk.app.doll.a_2;
import server.GameServer;

/**
 * Base of the app's tests: the server stand-in on a loopback port as the network setting, and a way to let
 * requests finish and the main looper run, as the start does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected GameServer server;

    @Before
    public void startServer() {
        server = new GameServer().start();
        u.instance().putString("network_server", server.url());
    }

    @After
    public void stopServer() {
        server.shutdown();
    }

    /** Lets running requests answer and the main looper run until both are quiet. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 5000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean idle = qsbk.app.core.net.b_2.getInstance().getRunningCount() == 0
                    && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Calls the server stand-in directly, outside the app: a POST when form fields are given. */
    protected JSONObject call(String path, String token, String... form) throws Exception {
        Request.Builder request = new Request.Builder().url(server.url() + path).header("token", token == null ? "" : token);
        if (form.length > 0) {
            FormBody.Builder body = new FormBody.Builder();
            for (int i = 0; i < form.length; i += 2) body.add(form[i], form[i + 1]);
            request.post(body.build());
        }
        try (okhttp3.Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** A WeChat user signed in at the server stand-in and kept as the app's account. */
    protected User signIn(String code) throws Exception {
        JSONObject wx = call("/sns/oauth2/access_token?code=" + code, null);
        JSONObject answer = call("/v1/doll/signin", null, "token", wx.getString("access_token"), "sns", "wx",
                "openid", wx.getString("openid"), "expires", "7200");
        User user = JsonUtils.fromJson(answer.getString("user"), new com.google.gson.reflect.TypeToken<User>() {
        });
        a_2.getInstance().setUser(user);
        a_2.getInstance().setToken(answer.getString("token"));
        return user;
    }
}
