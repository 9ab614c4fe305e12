/*
 * Keeps one WebSocket connection to a url, rewritten by toServerUrl, and relays its open, message,
 * close and failure events to a listener of type a on the main thread. connect replaces any
 * earlier socket. Every okhttp callback goes through post, which drops it once detach has run, and
 * then checks that the event's socket is still mSocket, so late events from a replaced or closed
 * socket are ignored. Handling a close or failure clears mSocket and mConnected. Subclasses
 * override parseMessage to turn text into message objects.
 */
package qsbk.app.core.utils.websocket;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import qsbk.app.core.net.b_2;

/**
 * A socket to the server; each message and state change reaches the listener on the main thread,
 * none after detach().
 */
public class b {

    public interface a {
        void onReceiveMessage(Object message);

        void onConnect();

        void onDisconnect(int code, String reason);

        void onError(Exception ex);
    }

    /**
     * Shared by every instance, so all sockets use the same okhttp threads.
     */
    private static final OkHttpClient sClient = new OkHttpClient();

    private final String mUrl;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private a mListener;
    private WebSocket mSocket;
    /**
     * True from the handled onOpen until a close, failure, disconnect or the next connect.
     */
    private boolean mConnected;
    /**
     * Once set, post drops every pending and future event and connect does nothing, until attach
     * clears it.
     */
    private boolean mDetached;

    public b(String url) {
        mUrl = url;
    }

    /** The socket lives with the activity: attach before connect, detach when it is destroyed. */
    public void attach(Activity activity) {
        mDetached = false;
    }

    public void detach() {
        // The listener reference is cleared too; events queued before this are still skipped by
        // post's check.
        mDetached = true;
        mListener = null;
    }

    public void setOnMessageListener(a listener) {
        mListener = listener;
    }

    public void connect() {
        if (mDetached) {
            return;
        }
        // The earlier socket is cancelled; its later failure event no longer matches mSocket and
        // is ignored.
        if (mSocket != null) {
            mSocket.cancel();
        }
        mConnected = false;
        // The url goes through the same server rewrite as the HTTP requests.
        Request request = new Request.Builder().url(b_2.toServerUrl(mUrl)).build();
        mSocket = sClient.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(final WebSocket webSocket, Response response) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the current socket can mark the connection as up; an open from a
                        // replaced socket is ignored.
                        if (webSocket == mSocket) {
                            mConnected = true;
                            if (mListener != null) {
                                mListener.onConnect();
                            }
                        }
                    }
                });
            }

            @Override
            public void onMessage(final WebSocket webSocket, final String text) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Parsing runs on the main thread, inside the posted runnable.
                        Object message = parseMessage(text);
                        // a message the subclass cannot parse comes back as null
                        if (webSocket == mSocket && message != null && mListener != null) {
                            mListener.onReceiveMessage(message);
                        }
                    }
                });
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answers the server's close with the same code and reason, then reports the
                // disconnect.
                webSocket.close(code, reason);
                closed(webSocket, code, reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                // Both onClosing and onClosed report. The first one handled clears mSocket, so the
                // second no longer matches and the listener hears onDisconnect once.
                closed(webSocket, code, reason);
            }

            @Override
            public void onFailure(final WebSocket webSocket, final Throwable t, Response response) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (webSocket == mSocket) {
                            // A failure ends the socket the way a close does, and a throwable that
                            // is not an Exception is wrapped before onError.
                            mSocket = null;
                            mConnected = false;
                            if (mListener != null) {
                                mListener.onError(t instanceof Exception ? (Exception) t : new Exception(t));
                            }
                        }
                    }
                });
            }
        });
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** Closes with 1000; the listener hears onDisconnect when the close is done. */
    public void disconnect() {
        if (mSocket != null) {
            // mSocket stays set until the close completes, so closed() still matches it and
            // reports the disconnect.
            mSocket.close(1000, "disconnect");
        }
        mConnected = false;
    }

    /** Turns a text message into what the listener receives; the text itself by default. */
    protected Object parseMessage(String text) {
        return text;
    }

    private void closed(final WebSocket webSocket, final int code, final String reason) {
        post(new Runnable() {
            @Override
            public void run() {
                // Ignores close events from a socket that connect has already replaced.
                if (webSocket == mSocket) {
                    mSocket = null;
                    mConnected = false;
                    if (mListener != null) {
                        mListener.onDisconnect(code, reason);
                    }
                }
            }
        });
    }

    /** Runs on the main thread, unless detached by then. */
    private void post(final Runnable runnable) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The check runs at delivery time, so events queued before detach are dropped too.
                if (!mDetached) {
                    runnable.run();
                }
            }
        });
    }
}
