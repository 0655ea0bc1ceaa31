package cursor;

import static org.junit.Assert.*;

import com.lanviza.valvivik.cursor.CursorInputMethodService;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The WebSocket engine under CursorWsClient, against a server written frame by frame. */
@RunWith(RobolectricTestRunner.class)
public class CursorWsClientTest {
    private WsClient session;
    private ServerSocket server;
    private Socket peer;
    private DataInputStream in;
    private OutputStream out;
    private CursorWsClient client;

    @Before
    public void setUp() throws Exception {
        session = Robolectric.buildService(CursorInputMethodService.class).create().get().wsClient;
        session.closed = true;
        // The service's own attempt at 19870 finds nothing; its report is not this test's.
        assertTrue(session.socket.closeLatch.await(5, TimeUnit.SECONDS));
        ShadowLog.clear();
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        client = new CursorWsClient(session, URI.create("ws://127.0.0.1:" + server.getLocalPort()));
        session.socket = client;
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** Accepts the client and answers its handshake, with a wrong accept key when told to. */
    private void handshake(boolean rightKey) throws Exception {
        client.startReadThread();
        peer = server.accept();
        in = new DataInputStream(peer.getInputStream());
        out = peer.getOutputStream();
        String key = null;
        for (String line; !(line = readLine()).isEmpty(); ) {
            if (line.startsWith("Sec-WebSocket-Key: ")) key = line.substring(19);
        }
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(
                (key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.US_ASCII));
        String answer = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + (rightKey ? Base64.getEncoder().encodeToString(sha1) : "bm90IHRoZSBrZXk=") + "\r\n\r\n";
        // Written in two pieces, so the answer arrives over more than one read.
        write(answer.substring(0, 30).getBytes());
        write(answer.substring(30).getBytes());
    }

    private String readLine() throws Exception {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) if (c != '\r') line.append((char) c);
        return line.toString();
    }

    private void write(byte[] bytes) throws Exception {
        out.write(bytes);
        out.flush();
        Thread.sleep(50);
    }

    private static byte[] frame(int first, String payload) {
        byte[] data = payload.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(2 + data.length).put((byte) first).put((byte) data.length).put(data).array();
    }

    /** Reads one masked client frame: its opcode, then its payload. */
    private String readFrame() throws Exception {
        int opcode = in.readUnsignedByte() & 0x0F;
        int second = in.readUnsignedByte();
        assertTrue("client frames are masked", (second & 0x80) != 0);
        byte[] mask = new byte[4];
        in.readFully(mask);
        byte[] data = new byte[second & 0x7F];
        in.readFully(data);
        for (int i = 0; i < data.length; i++) data[i] ^= mask[i % 4];
        return opcode + ":" + new String(data, StandardCharsets.ISO_8859_1);
    }

    private String closes() throws Exception {
        assertTrue(client.closeLatch.await(5, TimeUnit.SECONDS));
        Thread.sleep(100);
        StringBuilder all = new StringBuilder();
        ShadowLog.getLogsForTag("Cursor/WsClient").stream().filter(l -> l.msg.startsWith("连接断开"))
                .forEach(l -> all.append(l.msg.substring(0, l.msg.indexOf(','))).append(';'));
        return all.toString();
    }

    private String query(String requestId) throws Exception {
        return new JSONObject(readFrame().substring(2)).put("id", requestId).getString("requestId");
    }

    @Test
    public void textPingAndServerCloseAfterHandshake() throws Exception {
        handshake(true);
        assertEquals("1:{\"type\":\"cursorRegister\"}", readFrame());
        assertEquals("1:{\"type\":\"deviceId\"}", readFrame());
        assertEquals(2, client.engine.readyState);
        byte[] whole = frame(0x81, "{\"type\":\"force_landscape_query\",\"requestId\":\"split\"}");
        write(java.util.Arrays.copyOf(whole, 9));
        write(java.util.Arrays.copyOfRange(whole, 9, whole.length));
        assertEquals("split", query("split"));
        ByteArrayOutputStream fragmented = new ByteArrayOutputStream();
        fragmented.write(frame(0x01, "{\"type\":\"force_landscape_query\","));
        fragmented.write(frame(0x80, "\"requestId\":\"parts\"}"));
        write(fragmented.toByteArray());
        assertEquals("parts", query("parts"));
        write(frame(0x89, "hi"));
        assertEquals("10:hi", readFrame());
        write(new byte[] {(byte) 0x88, 2, 0x03, (byte) 0xE9});
        assertEquals("8:" + (char) 0x03 + (char) 0xE9, readFrame());
        assertEquals("连接断开: code=1001;", closes());
    }

    @Test
    public void droppedSocketIsReportedOnceAs1006() throws Exception {
        handshake(true);
        readFrame();
        peer.close();
        assertEquals("连接断开: code=1006;", closes());
        assertFalse(session.ime.syncConnected);
    }

    @Test
    public void nothingListeningIsReportedAsMinusOneAndSendIsRefused() throws Exception {
        server.close();
        try {
            client.send("early");
            fail("sent while not open");
        } catch (RuntimeException expected) {
            // refused
        }
        client.startReadThread();
        assertEquals("连接断开: code=-1;", closes());
    }

    @Test
    public void wrongAcceptKeyIsRefused() throws Exception {
        handshake(false);
        assertEquals("连接断开: code=1002;", closes());
        assertEquals(4, client.engine.readyState);
    }

    @Test
    public void serverThatStopsAnsweringPingsIsClosedByTheTimer() throws Exception {
        client.connectionLostTimeout = 1;
        handshake(true);
        readFrame();
        readFrame();
        assertEquals("9:", readFrame());
        assertEquals("连接断开: code=1006;", closes());
    }
}
