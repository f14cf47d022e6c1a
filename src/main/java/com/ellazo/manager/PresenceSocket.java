/*
 * Wraps the presence WebSocket client. It passes its four events on, unchanged, to a single
 * listener given at construction, and the owner handles them there. The headers go with the
 * opening handshake, and only a wss URI gets the app's SSL socket factory.
 */
package com.ellazo.manager;

import java.net.URI;
import java.util.Map;

import app.contacts.HttpClient;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * The PBX presence WebSocket. A wss socket trusts what the app's HttpClient trusts; every event
 * goes to the listener.
 */
public class PresenceSocket extends WebSocketClient {

    /**
     * The socket library calls these methods on its own thread, not on the main thread.
     */
    public interface PresenceSocketListener {
        void onOpen(ServerHandshake handshake);

        void onMessage(String message);

        void onClose(int code, String reason, boolean remote);

        void onError(Exception ex);
    }

    private final PresenceSocketListener listener;

    public PresenceSocket(URI uri, Map<String, String> headers, PresenceSocketListener listener) {
        super(uri, headers);
        this.listener = listener;
        // A plain ws URI keeps the library's default socket.
        if ("wss".equals(uri.getScheme())) {
            setSocketFactory(HttpClient.createSslSocketFactory());
        }
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        listener.onOpen(handshake);
    }

    @Override
    public void onMessage(String message) {
        listener.onMessage(message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        listener.onClose(code, reason, remote);
    }

    @Override
    public void onError(Exception ex) {
        listener.onError(ex);
    }
}
