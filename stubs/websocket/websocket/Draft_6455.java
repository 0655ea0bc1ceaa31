/*
 * Stand-in for the WebSocket library that the app bundled: only the members that CursorWsClient,
 * ConnectedSupplier and CursorInputMethodService use, under the library's own names. Framing and
 * the handshake check are handed on to Java-WebSocket (org.java-websocket:Java-WebSocket).
 */
package websocket;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.java_websocket.extensions.IExtension;

/** The RFC 6455 draft, with the key source for the handshake. */
public final class Draft_6455 {
    public final ArrayList<IExtension> knownExtensions;
    public final ArrayList<IProtocol> knownProtocols;
    public final Random reuseableRandom = new Random();
    /** The library's own draft, which frames and checks the handshake. */
    public final org.java_websocket.drafts.Draft_6455 delegate;

    public Draft_6455(List<IExtension> extensions, List<IProtocol> protocols, int maxFrameSize) {
        this.knownExtensions = new ArrayList<>(extensions);
        this.knownProtocols = new ArrayList<>(protocols);
        List<org.java_websocket.protocols.IProtocol> known = new ArrayList<>();
        for (IProtocol protocol : protocols) {
            known.add(new org.java_websocket.protocols.Protocol(((Protocol) protocol).providedProtocol));
        }
        this.delegate = new org.java_websocket.drafts.Draft_6455(new ArrayList<>(), known, maxFrameSize);
    }
}
