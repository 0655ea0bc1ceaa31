/*
 * Stand-in for the WebSocket library that the app bundled under short names: only the members
 * that CursorWsClient, ConnectedSupplier and CursorInputMethodService use. Framing and the
 * handshake check are handed on to Java-WebSocket (org.java-websocket:Java-WebSocket).
 */
package l;

import java.nio.ByteBuffer;

import org.java_websocket.enums.Opcode;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.FramedataImpl1;

/**
 * One frame. Opcodes: 1 continuation, 2 text, 3 binary, 4 ping, 5 pong, 6 close; c the payload,
 * d the mask flag.
 */
public final class a_2 {
    public final int opcode;
    public ByteBuffer c = ByteBuffer.allocate(0);
    public boolean d;

    public a_2(int opcode) {
        this.opcode = opcode;
    }

    /** Refuses a frame that is not valid, such as text that is not UTF-8. */
    public final void b() throws j.c_2 {
        try {
            framedata().isValid();
        } catch (InvalidDataException e) {
            throw new j.c_2(e);
        }
    }

    public final FramedataImpl1 framedata() {
        FramedataImpl1 frame = FramedataImpl1.get(Opcode.values()[opcode - 1]);
        frame.setPayload(c);
        frame.setTransferemasked(d);
        return frame;
    }
}
