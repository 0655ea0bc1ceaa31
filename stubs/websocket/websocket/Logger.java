/*
 * Stand-in for the WebSocket library that the app bundled: only the members that CursorWsClient,
 * ConnectedSupplier and CursorInputMethodService use, under the library's own names. Framing and
 * the handshake check are handed on to Java-WebSocket (org.java-websocket:Java-WebSocket).
 */
package websocket;

import android.util.Log;

/** The library's logger. */
public final class Logger {
    public final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public final void trace(String message) {
        Log.d(tag, message);
    }

    public final void error(String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
