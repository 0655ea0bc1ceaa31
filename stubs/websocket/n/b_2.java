/*
 * Stand-in for the WebSocket library that the app bundled under short names: only the members
 * that CursorWsClient, ConnectedSupplier and CursorInputMethodService use. Framing and the
 * handshake check are handed on to Java-WebSocket (org.java-websocket:Java-WebSocket).
 */
package n;

/** A subprotocol by name a. */
public final class b_2 implements a_2 {
    public final String a;

    public b_2(String a) {
        this.a = a;
    }
}
