/*
 * Stand-in for the WebSocket library that the app bundled under short names: only the members
 * that CursorWsClient, ConnectedSupplier and CursorInputMethodService use. Framing and the
 * handshake check are handed on to Java-WebSocket (org.java-websocket:Java-WebSocket).
 */
package h;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;

/** The RFC 6455 draft: extensions e_3, protocols h and the key source l. */
public final class b_2 {
    public final ArrayList<k.a_2> e_3;
    public final ArrayList<n.a_2> h;
    public final Random l = new Random();
    public final Draft_6455 draft;

    public b_2(List<k.a_2> extensions, List<n.a_2> protocols, int maxFrameSize) {
        this.e_3 = new ArrayList<>(extensions);
        this.h = new ArrayList<>(protocols);
        List<IProtocol> known = new ArrayList<>();
        for (n.a_2 protocol : protocols) {
            known.add(new Protocol(((n.b_2) protocol).a));
        }
        this.draft = new Draft_6455(new ArrayList<>(), known, maxFrameSize);
    }
}
