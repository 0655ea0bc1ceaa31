/*
 * Stand-in for the WebSocket library that the app bundled under short names: only the members
 * that CursorWsClient, ConnectedSupplier and CursorInputMethodService use. Framing and the
 * handshake check are handed on to Java-WebSocket (org.java-websocket:Java-WebSocket).
 */
package f;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.java_websocket.enums.HandshakeState;
import org.java_websocket.enums.Role;
import org.java_websocket.exceptions.IncompleteHandshakeException;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.HandshakeImpl1Client;
import org.java_websocket.handshake.ServerHandshake;

/**
 * The engine of one client connection. Ready state e_3: 1 not yet connected, 2 open, 3 closing,
 * 4 closed.
 */
public final class d_2 {
    public final Logger a = new Logger("WebSocketImpl");
    public final c_2 c;
    public volatile int e_3 = 1;
    public final h.b_2 f;
    /** Role: 1 is the client. */
    public final int g = 1;
    public m.a_2 i_3;
    public final Object n = new Object();
    /** Bytes waiting for the write thread. */
    public final BlockingQueue<ByteBuffer> outQueue = new LinkedBlockingQueue<>();
    public volatile long lastPong;
    private ByteBuffer handshakeBytes = ByteBuffer.allocate(0);
    private java.io.ByteArrayOutputStream fragments;
    private boolean reported;

    public d_2(c_2 listener, h.b_2 draft) {
        this.c = listener;
        this.f = draft;
        draft.draft.setParseMode(Role.CLIENT);
        if (listener instanceof a_2) {
            ((a_2) listener).connection = this;
        }
    }

    /** Takes bytes read from the socket: first the server's handshake answer, then frames. */
    public final void e(ByteBuffer buf) {
        if (e_3 == 1) {
            ByteBuffer all = ByteBuffer.allocate(handshakeBytes.remaining() + buf.remaining());
            all.put(handshakeBytes).put(buf).flip();
            ServerHandshake answer;
            try {
                answer = (ServerHandshake) f.draft.translateHandshake(all);
                HandshakeImpl1Client request = new HandshakeImpl1Client();
                m.c_2 sent = (m.c_2) i_3;
                request.setResourceDescriptor(sent.b);
                for (Map.Entry<String, String> header : sent.a.entrySet()) {
                    request.put(header.getKey(), header.getValue());
                }
                if (f.draft.acceptHandshakeAsClient(request, answer) != HandshakeState.MATCHED) {
                    d(1002, "draft " + f.draft + " refuses handshake", false);
                    return;
                }
            } catch (IncompleteHandshakeException e) {
                all.rewind();
                handshakeBytes = all;
                return;
            } catch (InvalidDataException e) {
                d(1002, e.getMessage(), false);
                return;
            }
            m.d_2 handshake = new m.d_2();
            handshake.b = answer.getHttpStatusMessage();
            answer.iterateHttpFields().forEachRemaining(name -> handshake.b(name, answer.getFieldValue(name)));
            lastPong = System.currentTimeMillis();
            e_3 = 2;
            c.c(handshake);
            buf = all;
        }
        if (!buf.hasRemaining()) {
            return;
        }
        List<Framedata> frames;
        try {
            frames = f.draft.translateFrame(buf);
        } catch (InvalidDataException e) {
            d(e.getCloseCode(), e.getMessage(), false);
            return;
        }
        for (Framedata frame : frames) {
            switch (frame.getOpcode()) {
                case TEXT:
                case CONTINUOUS: {
                    if (fragments == null) {
                        fragments = new java.io.ByteArrayOutputStream();
                    }
                    ByteBuffer payload = frame.getPayloadData();
                    fragments.write(payload.array(), payload.arrayOffset() + payload.position(), payload.remaining());
                    if (frame.isFin()) {
                        String text = new String(fragments.toByteArray(), StandardCharsets.UTF_8);
                        fragments = null;
                        c.b(text);
                    }
                    break;
                }
                case PING: {
                    l.a_2 pong = new l.a_2(5);
                    pong.c = frame.getPayloadData();
                    j(Collections.singletonList(pong));
                    break;
                }
                case PONG:
                    lastPong = System.currentTimeMillis();
                    break;
                case CLOSING: {
                    CloseFrame close = (CloseFrame) frame;
                    if (e_3 == 2) {
                        // The server closes first: the close is answered with its code.
                        close(close.getCloseCode(), close.getMessage(), true);
                        d(close.getCloseCode(), close.getMessage(), true);
                    } else {
                        d(close.getCloseCode(), close.getMessage(), false);
                    }
                    return;
                }
                default:
                    break;
            }
        }
    }

    /** Encodes the frames, masked as a client's are, and queues them; only while open. */
    public final void j(Collection<l.a_2> frames) {
        if (e_3 != 2) {
            throw new WebsocketNotConnectedException();
        }
        synchronized (n) {
            for (l.a_2 frame : frames) {
                k(f.draft.createBinaryFrame(frame.framedata()));
            }
        }
    }

    /** Queues bytes for the write thread. */
    public final void k(ByteBuffer bytes) {
        outQueue.add(bytes);
    }

    /** Closes the connection and reports it to the listener, once. */
    public final void d(int code, String message, boolean remote) {
        synchronized (this) {
            if (reported) {
                return;
            }
            reported = true;
            e_3 = 4;
        }
        c.a(code, message, remote);
    }

    /**
     * The stream ended: -1 when the connection never opened, else 1006. A close that both sides
     * agreed on was already reported with its code.
     */
    public final void g() {
        d(e_3 == 1 ? -1 : 1006, "", true);
    }

    /** Starts the closing handshake; a connection that never opened is just closed. */
    public final void close(int code, String reason, boolean remote) {
        if (e_3 == 2) {
            CloseFrame frame = new CloseFrame();
            frame.setCode(code);
            frame.setReason(reason);
            synchronized (n) {
                k(f.draft.createBinaryFrame(frame));
            }
            e_3 = 3;
        } else if (e_3 == 1) {
            d(code, reason, remote);
        }
    }
}
