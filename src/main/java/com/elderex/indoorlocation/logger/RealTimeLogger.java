/*
 * Streams position logs as JSON text over an OkHttp WebSocket. The first call to log creates the
 * client and listener and opens the socket through start. When the socket opens, the listener
 * sends a greeting line and then the log from that first call. Later calls serialize their own log
 * and send it straight on the socket. When the server closes the socket or the connection fails,
 * the callbacks clear client, so the next log call opens a new connection.
 */
package com.elderex.indoorlocation.logger;

import android.util.Log;

import com.bluelinelabs.logansquare.LoganSquare;
import com.elderex.indoorlocation.ElderexIndoorLocationSDK;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class RealTimeLogger extends Logger {
    public static final String TAG = RealTimeLogger.class.getCanonicalName();

    private String url;
    private OkHttpClient client;
    private WebSocket socket;
    private EchoWebSocketListener socketListener;

    public RealTimeLogger(String url) {
        super();

        this.url = url;
    }

    /**
     * Add new log to logging queue
     */
    @Override
    public void log(PositionLog log) {
        // A null or empty URL turns every log call into a no-op.
        if (url == null || url.equals("")) return;

        // client doubles as the connection flag: null means that no connection was opened yet or
        // that the last one ended.
        if (client == null) {
            client = new OkHttpClient();
            socketListener = new EchoWebSocketListener(new SocketCallback() {
                @Override
                public void onOpened() {
                    try {
                        socket.send(LoganSquare.serialize(log));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onClosed() {
                    client = null;
                }

                @Override
                public void onError(Throwable t) {
                    Log.e(TAG, "Error : " + t.getMessage());
                    client = null;
                }
            });

            start();
        }else{
            try {
                // socket stays null if start threw, and then the log is not sent.
                if (socket != null) {
                    socket.send(LoganSquare.serialize(log));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Start logging
     */
    @Override
    public void start() {
        try {
            Request request = new Request.Builder().url(url).build();
            socket = client.newWebSocket(request, socketListener);
            client.dispatcher().executorService().shutdown();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Stop logging
     */
    @Override
    public void stop() {
        // Status 1000 is the WebSocket normal-closure code, and closing this way leads to
        // onClosing on the listener.
        if (socket != null) socket.close(1000, TAG + " has been stopped");
    }

    private final class EchoWebSocketListener extends WebSocketListener {
        private RealTimeLogger owner;
        private SocketCallback callback;

        EchoWebSocketListener(SocketCallback callback) {
            owner = RealTimeLogger.this;

            this.callback = callback;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            webSocket.send("Hello, this is Example Indoor Location SDK Real-Time Logger!\n" +
                    " SDK version: " + ElderexIndoorLocationSDK.getVersion() +" (" + ElderexIndoorLocationSDK.getVersionCode()+")");

            callback.onOpened();
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            callback.onClosed();
            // Answers the peer's close with a normal closure, after the callback has already
            // cleared client.
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            callback.onError(t);
        }
    }

    interface SocketCallback {
        void onOpened();
        void onClosed();
        void onError(Throwable t);
    }
}
