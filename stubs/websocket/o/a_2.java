/*
 * Stand-in for the WebSocket library that the app bundled under short names: only the members
 * that CursorWsClient, ConnectedSupplier and CursorInputMethodService use. Framing and the
 * handshake check are handed on to Java-WebSocket (org.java-websocket:Java-WebSocket).
 */
package o;

import java.nio.charset.CodingErrorAction;

/** Character coding settings. */
public abstract class a_2 {
    public static final CodingErrorAction a = CodingErrorAction.REPORT;
}
