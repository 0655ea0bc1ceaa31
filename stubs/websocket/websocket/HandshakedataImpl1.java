/*
 * Stand-in for the WebSocket library that the app bundled: only the members that CursorWsClient,
 * ConnectedSupplier and CursorInputMethodService use, under the library's own names. Framing and
 * the handshake check are handed on to Java-WebSocket (org.java-websocket:Java-WebSocket).
 */
package websocket;

import java.util.TreeMap;

/** Handshake headers, names compared without case. */
public class HandshakedataImpl1 implements Handshakedata {
    public final TreeMap<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public final String getFieldValue(String name) {
        String value = map.get(name);
        return value == null ? "" : value;
    }

    public final void put(String name, String value) {
        map.put(name, value);
    }
}
