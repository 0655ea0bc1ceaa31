/*
 * Stand-in for the WebSocket library that the app bundled under short names: only the members
 * that CursorWsClient, ConnectedSupplier and CursorInputMethodService use. Framing and the
 * handshake check are handed on to Java-WebSocket (org.java-websocket:Java-WebSocket).
 */
package f;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Client base: c no-delay, d reuse-address, and the lost-connection timer (g seconds, h running,
 * i its lock, e and f its scheduler and task).
 */
public abstract class a_2 implements c_2 {
    public final Logger b_3 = new Logger("WebSocketClient");
    public boolean c;
    public boolean d;
    public ScheduledExecutorService e;
    public ScheduledFuture<?> f;
    public int g = 60;
    public boolean h;
    public final Object i = new Object();
    /** The engine made for this listener; it registers itself here. */
    public d_2 connection;

    /** Stops the lost-connection timer. */
    public final void e() {
        if (f != null) {
            f.cancel(false);
            f = null;
        }
        if (e != null) {
            e.shutdownNow();
            e = null;
        }
    }

    /**
     * (Re)starts the timer. Each period the connection is closed with 1006 when no pong came back
     * since the last ping, else pinged again.
     */
    public final void f() {
        e();
        e = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "WebSocketConnectionLostChecker");
            t.setDaemon(true);
            return t;
        });
        long period = g * 1000L;
        f = e.scheduleAtFixedRate(() -> {
            d_2 conn = connection;
            if (conn == null || conn.e_3 != 2) {
                return;
            }
            if (conn.lastPong < System.currentTimeMillis() - period * 3 / 2) {
                b_3.l("Closing connection due to no pong received");
                conn.d(1006, "The connection was closed because the other endpoint did not respond with a pong in time.", false);
                return;
            }
            l.a_2 ping = new l.a_2(4);
            ping.c = ByteBuffer.allocate(0);
            conn.j(Collections.singletonList(ping));
        }, period, period, TimeUnit.MILLISECONDS);
    }
}
