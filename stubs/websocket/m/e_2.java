/*
 * Stand-in for the WebSocket library that the app bundled under short names: only the members
 * that CursorWsClient, ConnectedSupplier and CursorInputMethodService use. Framing and the
 * handshake check are handed on to Java-WebSocket (org.java-websocket:Java-WebSocket).
 */
package m;

import java.util.TreeMap;

/** Handshake headers a, names compared without case. */
public class e_2 implements b_2 {
    public final TreeMap<String, String> a = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public final String a(String name) {
        String value = a.get(name);
        return value == null ? "" : value;
    }

    public final void b(String name, String value) {
        a.put(name, value);
    }
}
