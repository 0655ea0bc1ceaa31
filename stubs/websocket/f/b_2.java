/*
 * Stand-in for the WebSocket library that the app bundled under short names: only the members
 * that CursorWsClient, ConnectedSupplier and CursorInputMethodService use. Framing and the
 * handshake check are handed on to Java-WebSocket (org.java-websocket:Java-WebSocket).
 */
package f;

/** The connection type that a client implements. */
public interface b_2 {
}
