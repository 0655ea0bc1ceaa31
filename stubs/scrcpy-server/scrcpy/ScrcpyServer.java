/*
 * Stand-in for valvivik-scrcpy, the server on 127.0.0.1:19870 that the IME talks to; it is not
 * among the sources. Built on Java-WebSocket's WebSocketServer.
 */
package scrcpy;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers cursorRegister with cursorRegisterOk and a deviceId request with {@link #deviceId},
 * sends what its run gives it through {@link #broadcast(String)}, and shows what the IME sends.
 */
public class ScrcpyServer extends WebSocketServer {
    public volatile String deviceId = "scrcpy-stand-in-device";
    /** What the IME sent, in order. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /** The close codes of the IME's connections. */
    public final BlockingQueue<Integer> closes = new LinkedBlockingQueue<>();
    public final CountDownLatch started = new CountDownLatch(1);

    public ScrcpyServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("[scrcpy] IME connected");
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("[scrcpy] IME closed: " + code);
        closes.add(code);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("[scrcpy] IME -> " + message);
        received.add(message);
        String type = typeOf(message);
        if ("cursorRegister".equals(type)) {
            conn.send("{\"type\":\"cursorRegisterOk\"}");
        } else if ("deviceId".equals(type)) {
            conn.send("{\"type\":\"deviceId\",\"deviceId\":" + JSONObject.quote(deviceId) + "}");
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("[scrcpy] error: " + ex);
    }

    @Override
    public void onStart() {
        System.out.println("[scrcpy] listening on " + getPort());
        started.countDown();
    }

    private static String typeOf(String message) {
        try {
            return new JSONObject(message).optString("type");
        } catch (JSONException e) {
            return "";
        }
    }

    /** The next message of that type the IME sends, or null after the wait. */
    public String next(String type, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        for (String m; (m = received.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null; ) {
            if (type.equals(typeOf(m))) return m;
        }
        return null;
    }
}
