/*
 * Stand-in for the WebSocket library that the app bundled: only the members that CursorWsClient,
 * ConnectedSupplier and CursorInputMethodService use, under the library's own names. Framing and
 * the handshake check are handed on to Java-WebSocket (org.java-websocket:Java-WebSocket).
 */
package websocket;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Client base: socket options and the lost-connection timer (timeout in seconds). */
public abstract class AbstractWebSocket implements WebSocketListener {
    public final Logger log = new Logger("WebSocketClient");
    public boolean tcpNoDelay;
    public boolean reuseAddr;
    public ScheduledExecutorService connectionLostCheckerService;
    public ScheduledFuture<?> connectionLostCheckerFuture;
    public int connectionLostTimeout = 60;
    public boolean websocketRunning;
    public final Object syncConnectionLost = new Object();
    /** The engine made for this listener; it registers itself here. */
    public WebSocketImpl connection;

    /** Stops the lost-connection timer. */
    public final void cancelConnectionLostTimer() {
        if (connectionLostCheckerFuture != null) {
            connectionLostCheckerFuture.cancel(false);
            connectionLostCheckerFuture = null;
        }
        if (connectionLostCheckerService != null) {
            connectionLostCheckerService.shutdownNow();
            connectionLostCheckerService = null;
        }
    }

    /**
     * (Re)starts the timer. Each period the connection is closed with 1006 when no pong came back
     * since the last ping, else pinged again.
     */
    public final void restartConnectionLostTimer() {
        cancelConnectionLostTimer();
        connectionLostCheckerService = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "WebSocketConnectionLostChecker");
            t.setDaemon(true);
            return t;
        });
        long period = connectionLostTimeout * 1000L;
        connectionLostCheckerFuture = connectionLostCheckerService.scheduleAtFixedRate(() -> {
            WebSocketImpl conn = connection;
            if (conn == null || conn.readyState != 2) {
                return;
            }
            if (conn.lastPong < System.currentTimeMillis() - period * 3 / 2) {
                log.trace("Closing connection due to no pong received");
                conn.closeConnection(1006, "The connection was closed because the other endpoint did not respond with a pong in time.", false);
                return;
            }
            FramedataImpl1 ping = new FramedataImpl1(4);
            ping.payload = ByteBuffer.allocate(0);
            conn.send(Collections.singletonList(ping));
        }, period, period, TimeUnit.MILLISECONDS);
    }
}
