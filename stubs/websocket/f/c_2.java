/*
 * Stand-in for the WebSocket library that the app bundled under short names: only the members
 * that CursorWsClient, ConnectedSupplier and CursorInputMethodService use. Framing and the
 * handshake check are handed on to Java-WebSocket (org.java-websocket:Java-WebSocket).
 */
package f;

/** The engine's listener: a on close, b on a text message, c on open. */
public interface c_2 {
    void a(int code, String reason, boolean remote);

    void b(String message);

    void c(m.b_2 handshake);
}
