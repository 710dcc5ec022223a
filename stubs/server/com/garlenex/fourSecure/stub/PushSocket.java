package com.garlenex.fourSecure.stub;

// Stand-in for the portal's real-time push (string websocket_url, ws://127.0.0.1:<port + 1>/<topic>),
// for tests and manual runs only: a websocket server (Java-WebSocket) that PortalServerStub tells
// when a panel's state changed; every connected phone gets {"topic": "panel/<mac>", "key": ...} and
// keeps the messages of its own topic.

import java.net.InetSocketAddress;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

final class PushSocket extends WebSocketServer {

    PushSocket(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    /** Tells the phones that data of this kind ("MODE_CHANGE", "DEVICE_STATUS", "REPORT") changed on the topic's panel. */
    void push(String topic, String key) throws JSONException {
        broadcast(new JSONObject().put("topic", topic).put("key", key).toString());
    }

    @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { }
    @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
    @Override public void onMessage(WebSocket conn, String message) { }
    @Override public void onError(WebSocket conn, Exception ex) { }
    @Override public void onStart() { }
}
