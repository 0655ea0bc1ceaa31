/*
 * Stand-in for the WebSocket library that the app bundled under short names: only the members
 * that CursorWsClient, ConnectedSupplier and CursorInputMethodService use. Framing and the
 * handshake check are handed on to Java-WebSocket (org.java-websocket:Java-WebSocket).
 */
package r;

import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;

/** Base64. */
public abstract class i_2 {
    public static String d(int length, byte[] bytes) throws IOException {
        return Base64.getEncoder().encodeToString(Arrays.copyOf(bytes, length));
    }
}
