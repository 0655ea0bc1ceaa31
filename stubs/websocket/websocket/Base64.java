/*
 * Stand-in for the WebSocket library that the app bundled: only the members that CursorWsClient,
 * ConnectedSupplier and CursorInputMethodService use, under the library's own names. Framing and
 * the handshake check are handed on to Java-WebSocket (org.java-websocket:Java-WebSocket).
 */
package websocket;

import java.io.IOException;
import java.util.Arrays;

/** Base64. */
public abstract class Base64 {
    public static String encodeBytes(int length, byte[] bytes) throws IOException {
        return java.util.Base64.getEncoder().encodeToString(Arrays.copyOf(bytes, length));
    }
}
