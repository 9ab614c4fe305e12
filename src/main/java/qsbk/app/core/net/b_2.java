/*
 * Runs HTTP GET and form POST requests through one shared OkHttpClient and hands each JSON answer
 * to an a_2 callback on the main thread. get and post build the request from the callback's
 * params. execute adds headers, counts the call as running and files it under its tag, and
 * okhttp's enqueue callbacks all funnel into deliver. deliver picks onSuccess or onFailed by the
 * "err" field, then calls onFinished, and in every case releases the tag and the running count.
 * Every request url passes through toServerUrl first.
 */
package qsbk.app.core.net;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import qsbk.app.core.net.b.a;
import qsbk.app.core.utils.u;

/**
 * HTTP client: requests run on okhttp's threads, callbacks on the main thread.
 */
public class b_2 {

    private static b_2 sInstance;

    /**
     * One client for every request, so connections and okhttp's threads are shared.
     */
    private final OkHttpClient mClient = new OkHttpClient();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Latest call per tag; execute and deliver may reach it from different threads, so both
     * synchronize on the map.
     */
    private final Map<String, Call> mCalls = new HashMap<>();
    /**
     * Requests between execute and the end of their deliver, cancelled ones included.
     */
    private final AtomicInteger mRunning = new AtomicInteger();

    public static synchronized b_2 getInstance() {
        if (sInstance == null) {
            sInstance = new b_2();
        }
        return sInstance;
    }

    /**
     * Replaces scheme and host of the url with the network setting, if one is saved.
     */
    public static String toServerUrl(String url) {
        String server = u.instance().getString("network_server", "");
        // An empty saved server, a null url or a url without "://" comes back unchanged.
        if (TextUtils.isEmpty(server) || url == null || !url.contains("://")) {
            return url;
        }
        // A trailing slash is dropped so that joining with the path gives a single slash.
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        int pathStart = url.indexOf('/', url.indexOf("://") + 3);
        return pathStart < 0 ? server : server + url.substring(pathStart);
    }

    public int getRunningCount() {
        return mRunning.get();
    }

    public void get(String url, a_2 callback) {
        get(url, callback, null, false);
    }

    public void get(String url, a_2 callback, String tag) {
        get(url, callback, tag, false);
    }

    public void get(String url, a_2 callback, String tag, boolean cancelSameTag) {
        // Callback params are appended as query parameters on the rewritten url.
        HttpUrl.Builder builder = HttpUrl.parse(toServerUrl(url)).newBuilder();
        Map<String, String> params = callback.getParams();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        execute(new Request.Builder().url(builder.build()), callback, tag, cancelSameTag);
    }

    public void post(String url, a_2 callback) {
        post(url, callback, null, false);
    }

    public void post(String url, a_2 callback, String tag) {
        post(url, callback, tag, false);
    }

    public void post(String url, a_2 callback, String tag, boolean cancelSameTag) {
        FormBody.Builder form = new FormBody.Builder();
        Map<String, String> params = callback.getParams();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // A null value is sent as an empty field rather than passed to the form builder.
                form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
        }
        execute(new Request.Builder().url(toServerUrl(url)).post(form.build()), callback, tag, cancelSameTag);
    }

    private void execute(Request.Builder builder, final a_2 callback, final String tag, boolean cancelSameTag) {
        // The saved token is set first (empty when none), so a callback header of the same name
        // set after it replaces it.
        builder.header("token", u.instance().getString("token", ""));
        Map<String, String> headers = callback.getHeaders();
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.header(entry.getKey(), entry.getValue());
            }
        }
        // Counted before onPreExecute and decremented only in deliver's finally block, so each
        // execute is matched by exactly one decrement.
        mRunning.incrementAndGet();
        callback.onPreExecute();
        final Call call = mClient.newCall(builder.build());
        // With a tag, the new call replaces the old one in the map, and cancelSameTag cancels the
        // old call so its callbacks never run. Without cancelSameTag the old call still completes,
        // but only the newest call under the tag clears the entry.
        if (tag != null) {
            synchronized (mCalls) {
                Call old = mCalls.put(tag, call);
                if (cancelSameTag && old != null) {
                    old.cancel();
                }
            }
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                // Connection failures reach the callback as code -1 with a fixed network-error
                // text.
                deliver(call, tag, callback, null, "网络连接失败，请稍后重试");
            }

            @Override
            public void onResponse(Call c, Response response) {
                try {
                    // A body that is not a JSON object, such as an HTTP error page, ends in the
                    // JSONException branch, whose text carries the HTTP status code.
                    deliver(call, tag, callback, new JSONObject(response.body().string()), null);
                } catch (IOException e) {
                    deliver(call, tag, callback, null, "网络连接失败，请稍后重试");
                } catch (JSONException e) {
                    deliver(call, tag, callback, null, "服务器返回数据错误(" + response.code() + ")");
                } finally {
                    // The response is closed in every branch, after its body has been read.
                    response.close();
                }
            }
        });
    }

    /**
     * On the main thread: a cancelled request reaches no callback; the running count drops last.
     */
    private void deliver(final Call call, final String tag, final a_2 callback, final JSONObject json, final String error) {
        // Every outcome is posted to the main looper, so callbacks run there even though okhttp
        // reports from its own threads.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A call cancelled through cancelSameTag is dropped here even if its response
                    // arrived; the finally block still runs.
                    if (call.isCanceled()) {
                        return;
                    }
                    if (json == null) {
                        callback.onFailed(-1, error);
                    } else if (json.optInt("err", 0) == 0) {
                        callback.onSuccess(new a(json));
                    } else {
                        callback.onFailed(json.optInt("err"), json.optString("err_msg"));
                    }
                    // onFinished follows both success and failure, but never a cancelled call.
                    callback.onFinished();
                } finally {
                    if (tag != null) {
                        synchronized (mCalls) {
                            // The entry is removed only if it still holds this call, so a newer
                            // call under the same tag stays registered.
                            if (mCalls.get(tag) == call) {
                                mCalls.remove(tag);
                            }
                        }
                    }
                    mRunning.decrementAndGet();
                }
            }
        });
    }
}
