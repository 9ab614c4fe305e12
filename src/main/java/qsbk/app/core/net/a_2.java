/*
 * Base callback for b_2 requests: getParams and getHeaders feed the request, and onPreExecute runs
 * before it is sent. Then comes onSuccess or onFailed, then onFinished. The defaults send no
 * params and only log failures under the tag net.
 */
package qsbk.app.core.net;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import qsbk.app.core.net.b.a;
import qsbk.app.core.utils.n;

/**
 * Callback of a request; every method runs on the main thread.
 */
public abstract class a_2 {

    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    public Map<String, String> getHeaders() {
        return null;
    }

    public void onPreExecute() {
    }

    public void onSuccess(a response) {
        onSuccess(response.getParent());
    }

    public void onSuccess(JSONObject response) {
    }

    public void onFailed(int code, String msg) {
        n.e("net", "request failed " + code + " " + msg);
    }

    public void onFinished() {
    }
}
