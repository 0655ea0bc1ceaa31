/*
 * Stand-in for the WebSocket library that the app bundled: only the members that CursorWsClient,
 * ConnectedSupplier and CursorInputMethodService use, under the library's own names. Framing and
 * the handshake check are handed on to Java-WebSocket (org.java-websocket:Java-WebSocket).
 */
package websocket;

import java.nio.ByteBuffer;

import org.java_websocket.enums.Opcode;
import org.java_websocket.exceptions.InvalidDataException;

/** One frame. Opcodes: 1 continuation, 2 text, 3 binary, 4 ping, 5 pong, 6 close. */
public final class FramedataImpl1 {
    public final int opcode;
    public ByteBuffer payload = ByteBuffer.allocate(0);
    public boolean transferemasked;

    public FramedataImpl1(int opcode) {
        this.opcode = opcode;
    }

    /** Refuses a frame that is not valid, such as text that is not UTF-8. */
    public final void isValid() throws InvalidDataException {
        framedata().isValid();
    }

    /** The library's own frame, which the draft encodes. */
    public final org.java_websocket.framing.FramedataImpl1 framedata() {
        org.java_websocket.framing.FramedataImpl1 frame =
                org.java_websocket.framing.FramedataImpl1.get(Opcode.values()[opcode - 1]);
        frame.setPayload(payload);
        frame.setTransferemasked(transferemasked);
        return frame;
    }
}
