/*
 * Stand-in for the WebSocket library that the app bundled under short names: only the members
 * that CursorWsClient, ConnectedSupplier and CursorInputMethodService use. Framing and the
 * handshake check are handed on to Java-WebSocket (org.java-websocket:Java-WebSocket).
 */
package j;

/** An invalid handshake. */
public class e_2 extends c_2 {
    public e_2(String message) {
        super(message);
    }
}
