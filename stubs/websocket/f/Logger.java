/*
 * Stand-in for the WebSocket library that the app bundled under short names: only the members
 * that CursorWsClient, ConnectedSupplier and CursorInputMethodService use. Framing and the
 * handshake check are handed on to Java-WebSocket (org.java-websocket:Java-WebSocket).
 */
package f;

import android.util.Log;

/** The library's logger: l for debug lines, a for errors. */
public final class Logger {
    public final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public final void l(String message) {
        Log.d(tag, message);
    }

    public final void a(String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
