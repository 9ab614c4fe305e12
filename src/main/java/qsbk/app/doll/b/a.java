/*
 * Turns each text frame of the doll status socket into a model object. The base socket class takes
 * the URL and hands each frame to parseMessage.
 */
package qsbk.app.doll.b;

import com.google.gson.Gson;

import org.json.JSONObject;

import qsbk.app.core.utils.n;
import qsbk.app.doll.model.ac;
import qsbk.app.doll.model.ag;
import qsbk.app.doll.model.d;

/**
 * The doll status socket: type 91 is a global gift, type 201 a doll's status; others are plain ag.
 */
public class a extends qsbk.app.core.utils.websocket.b {

    private static final String URL = "wss://live.claw.example/v1/doll/status";

    private final Gson mGson = new Gson();

    public a(String url) {
        super(url);
    }

    /**
     * Opens the fixed status endpoint.
     */
    public static qsbk.app.doll.b.a create() {
        return new qsbk.app.doll.b.a(URL);
    }

    @Override
    protected Object parseMessage(String text) {
        try {
            int type = new JSONObject(text).optInt("type");
            // A frame without a type reads as 0 and becomes a plain ag.
            Class<? extends ag> cls = type == 91 ? ac.class : type == 201 ? d.class : ag.class;
            return mGson.fromJson(text, cls);
        } catch (Exception e) {
            n.e("doll_status", "bad message " + text, e);
            return null;
        }
    }
}
