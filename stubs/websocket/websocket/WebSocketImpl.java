/*
 * Stand-in for the WebSocket library that the app bundled: only the members that CursorWsClient,
 * ConnectedSupplier and CursorInputMethodService use, under the library's own names. Framing and
 * the handshake check are handed on to Java-WebSocket (org.java-websocket:Java-WebSocket).
 */
package websocket;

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

/**
 * The engine of one client connection. Ready state: 1 not yet connected, 2 open, 3 closing, 4
 * closed.
 */
public final class WebSocketImpl {
    public final Logger log = new Logger("WebSocketImpl");
    public final WebSocketListener listener;
    public volatile int readyState = 1;
    public final Draft_6455 draft;
    /** Role: 1 is the client. */
    public final int role = 1;
    public ClientHandshake handshakeRequest;
    public final Object synchronizeWriteObject = new Object();
    /** Bytes waiting for the write thread. */
    public final BlockingQueue<ByteBuffer> outQueue = new LinkedBlockingQueue<>();
    public volatile long lastPong;
    private ByteBuffer handshakeBytes = ByteBuffer.allocate(0);
    private java.io.ByteArrayOutputStream fragments;
    private boolean reported;

    public WebSocketImpl(WebSocketListener listener, Draft_6455 draft) {
        this.listener = listener;
        this.draft = draft;
        draft.delegate.setParseMode(Role.CLIENT);
        if (listener instanceof AbstractWebSocket) {
            ((AbstractWebSocket) listener).connection = this;
        }
    }

    /** Takes bytes read from the socket: first the server's handshake answer, then frames. */
    public final void decode(ByteBuffer buf) {
        if (readyState == 1) {
            ByteBuffer all = ByteBuffer.allocate(handshakeBytes.remaining() + buf.remaining());
            all.put(handshakeBytes).put(buf).flip();
            org.java_websocket.handshake.ServerHandshake answer;
            try {
                answer = (org.java_websocket.handshake.ServerHandshake) draft.delegate.translateHandshake(all);
                org.java_websocket.handshake.HandshakeImpl1Client request =
                        new org.java_websocket.handshake.HandshakeImpl1Client();
                HandshakeImpl1Client sent = (HandshakeImpl1Client) handshakeRequest;
                request.setResourceDescriptor(sent.resourceDescriptor);
                for (Map.Entry<String, String> header : sent.map.entrySet()) {
                    request.put(header.getKey(), header.getValue());
                }
                if (draft.delegate.acceptHandshakeAsClient(request, answer) != HandshakeState.MATCHED) {
                    closeConnection(1002, "draft " + draft.delegate + " refuses handshake", false);
                    return;
                }
            } catch (IncompleteHandshakeException e) {
                all.rewind();
                handshakeBytes = all;
                return;
            } catch (InvalidDataException e) {
                closeConnection(1002, e.getMessage(), false);
                return;
            }
            HandshakeImpl1Server handshake = new HandshakeImpl1Server();
            handshake.httpStatusMessage = answer.getHttpStatusMessage();
            answer.iterateHttpFields().forEachRemaining(name -> handshake.put(name, answer.getFieldValue(name)));
            lastPong = System.currentTimeMillis();
            readyState = 2;
            listener.onOpen(handshake);
            buf = all;
        }
        if (!buf.hasRemaining()) {
            return;
        }
        List<Framedata> frames;
        try {
            frames = draft.delegate.translateFrame(buf);
        } catch (InvalidDataException e) {
            closeConnection(e.getCloseCode(), e.getMessage(), false);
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
                        listener.onMessage(text);
                    }
                    break;
                }
                case PING: {
                    FramedataImpl1 pong = new FramedataImpl1(5);
                    pong.payload = frame.getPayloadData();
                    send(Collections.singletonList(pong));
                    break;
                }
                case PONG:
                    lastPong = System.currentTimeMillis();
                    break;
                case CLOSING: {
                    CloseFrame close = (CloseFrame) frame;
                    if (readyState == 2) {
                        // The server closes first: the close is answered with its code.
                        close(close.getCloseCode(), close.getMessage(), true);
                        closeConnection(close.getCloseCode(), close.getMessage(), true);
                    } else {
                        closeConnection(close.getCloseCode(), close.getMessage(), false);
                    }
                    return;
                }
                default:
                    break;
            }
        }
    }

    /** Encodes the frames, masked as a client's are, and queues them; only while open. */
    public final void send(Collection<FramedataImpl1> frames) {
        if (readyState != 2) {
            throw new WebsocketNotConnectedException();
        }
        synchronized (synchronizeWriteObject) {
            for (FramedataImpl1 frame : frames) {
                write(draft.delegate.createBinaryFrame(frame.framedata()));
            }
        }
    }

    /** Queues bytes for the write thread. */
    public final void write(ByteBuffer bytes) {
        outQueue.add(bytes);
    }

    /** Closes the connection and reports it to the listener, once. */
    public final void closeConnection(int code, String message, boolean remote) {
        synchronized (this) {
            if (reported) {
                return;
            }
            reported = true;
            readyState = 4;
        }
        listener.onClose(code, message, remote);
    }

    /**
     * The stream ended: -1 when the connection never opened, else 1006. A close that both sides
     * agreed on was already reported with its code.
     */
    public final void eot() {
        closeConnection(readyState == 1 ? -1 : 1006, "", true);
    }

    /** Starts the closing handshake; a connection that never opened is just closed. */
    public final void close(int code, String reason, boolean remote) {
        if (readyState == 2) {
            CloseFrame frame = new CloseFrame();
            frame.setCode(code);
            frame.setReason(reason);
            synchronized (synchronizeWriteObject) {
                write(draft.delegate.createBinaryFrame(frame));
            }
            readyState = 3;
        } else if (readyState == 1) {
            closeConnection(code, reason, remote);
        }
    }
}
