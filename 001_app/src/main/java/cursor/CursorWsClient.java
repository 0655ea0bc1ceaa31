package cursor;

import adb.AdbWorker;
import adb.SslParamsUtil;

import android.util.Log;

import app.cursor.DispatchTask;
import app.cursor.RotationOverlayTask;

import com.lanviza.valvivik.cursor.CursorInputMethodService;

import discovery.IdentityStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.exceptions.InvalidHandshakeException;
import org.java_websocket.exceptions.NotSendableException;
import org.java_websocket.extensions.IExtension;
import org.json.JSONObject;

import websocket.AbstractWebSocket;
import websocket.Base64;
import websocket.ClientHandshake;
import websocket.Draft_6455;
import websocket.FramedataImpl1;
import websocket.HandshakeImpl1Client;
import websocket.HandshakeImpl1Server;
import websocket.Handshakedata;
import websocket.HandshakedataImpl1;
import websocket.IProtocol;
import websocket.Protocol;
import websocket.ServerHandshake;
import websocket.WebSocket;
import websocket.WebSocketImpl;
import websocket.WebSocketListener;

/**
 * Single-use WebSocket client. It connects and reads on its own thread, routes JSON messages to
 * the session and mirrors the connection state to the IME service.
 */
public final class CursorWsClient extends AbstractWebSocket implements Runnable, WebSocket {
    public URI uri = null;
    public WebSocketImpl engine = null;
    public Socket socket = null;
    public final Proxy proxy = Proxy.NO_PROXY;
    public Thread readThread;
    public Thread connectThread;
    public final CountDownLatch openLatch = new CountDownLatch(1);
    public final CountDownLatch closeLatch = new CountDownLatch(1);
    public int connectTimeout = 0;
    public IdentityStore dnsResolver = null;
    public final WsClient session;
    public OutputStream outputStream;

    public CursorWsClient(WsClient session, URI serverURI) {
        super();
        this.session = session;
        // One protocol entry with an empty name and no extensions; sendHandshake skips empty
        // names, so no protocol header is sent.
        Draft_6455 protocolDraft = new Draft_6455(
                Collections.emptyList(),
                Collections.singletonList(new Protocol("")),
                Integer.MAX_VALUE);
        this.uri = serverURI;
        this.dnsResolver = new IdentityStore(this);
        // A timeout of 0 makes Socket.connect wait without limit.
        this.connectTimeout = 0;
        tcpNoDelay = false;
        reuseAddr = false;
        engine = new WebSocketImpl(this, protocolDraft);
    }

    public static void logConnectionError(Exception cause) {
        Log.e("Cursor/WsClient", "连接错误: " + cause.getMessage());
    }

    @Override
    public final void onClose(int code, String reason, boolean remote) {
        synchronized (syncConnectionLost) {
            if (connectionLostCheckerService != null || connectionLostCheckerFuture != null) {
                websocketRunning = false;
                log.trace("Connection lost timer stopped");
                cancelConnectionLostTimer();
            }
        }
        Thread t = connectThread;
        if (t != null) t.interrupt();
        Log.w("Cursor/WsClient", "连接断开: code=" + code + ", reason=" + reason + ", remote=" + remote);
        CursorInputMethodService svc = session.ime;
        svc.syncConnected = false;
        svc.mainHandler.post(new DispatchTask(svc, 1));
        // Only the first drop since the last open is stamped; onOpen resets it to 0, so repeated
        // failures count from the original drop.
        if (session.disconnectTime == 0) {
            session.disconnectTime = System.currentTimeMillis();
        }
        session.scheduleReconnect();
        openLatch.countDown();
        closeLatch.countDown();
    }

    @Override
    public final void onMessage(String message) {
        WsClient s = session;
        try {
            JSONObject json = new JSONObject(message);
            String type = json.optString("type", "");
            switch (type) {
                case "imeCursor": {
                    s.handleImeCursor(json);
                    return;
                }
                case "imeInput": {
                    s.handleImeInput(json);
                    return;
                }
                case "imeRequest": {
                    s.sendImeData();
                    return;
                }
                case "imeDismiss": {
                    s.ime.getClass();
                    return;
                }
                case "cursorRegisterOk": {
                    Log.i("Cursor/WsClient", "cursor 注册确认");
                    return;
                }
                case "deviceId": {
                    s.handleDeviceId(json);
                    return;
                }
                // These types are accepted without any action.
                case "switchIme":
                case "restoreInputMethod":
                    return;
                case "force_landscape": {
                    boolean on = json.optBoolean("enable", false);
                    CursorInputMethodService svc = s.ime;
                    // Posting is skipped until the service has both its handler and its helper.
                    if (svc.mainHandler != null && svc.overlay != null) {
                        svc.mainHandler.post(new RotationOverlayTask(svc, on));
                    }
                    Log.d("Cursor/WsClient", "强制横屏: " + (on ? "开启" : "关闭"));
                    return;
                }
                case "force_landscape_query": {
                    String reqId = json.optString("requestId", "");
                    // The reply echoes requestId so the peer can match it to its query.
                    boolean enabled = s.ime.landscapeForced;
                    try {
                        JSONObject reply = new JSONObject();
                        reply.put("type", "force_landscape_state");
                        reply.put("requestId", reqId);
                        reply.put("enable", enabled);
                        s.send(reply.toString());
                        Log.d("Cursor/WsClient", "强制横屏状态查询: enable=" + enabled);
                    } catch (Exception e) {
                        Log.e("Cursor/WsClient", "回复 force_landscape_state 失败: " + e.getMessage());
                    }
                    return;
                }
                default:
                    Log.d("Cursor/WsClient", "忽略非 IME 消息: " + type);
            }
        } catch (Exception e) {
            Log.e("Cursor/WsClient", "处理消息失败: " + e.getMessage());
        }
    }

    @Override
    public final void onOpen(Handshakedata handshakedata) {
        synchronized (syncConnectionLost) {
            if (connectionLostTimeout <= 0) {
                log.trace("Connection lost timer deactivated");
            } else {
                log.trace("Connection lost timer started");
                websocketRunning = true;
                restartConnectionLostTimer();
            }
        }
        Log.i("Cursor/WsClient", "已连接到 valvivik-scrcpy");
        session.reconnectDelay = 3000L;
        session.disconnectTime = 0L;
        session.recoveryStarted = false;
        session.adbRecovering = false;
        session.stopBeacon();
        try {
            JSONObject msg = new JSONObject();
            msg.put("type", "cursorRegister");
            session.send(msg.toString());
            Log.i("Cursor/WsClient", "已发送 cursorRegister");
        } catch (Exception e) {
            Log.e("Cursor/WsClient", "发送注册消息失败: " + e.getMessage());
        }
        try {
            JSONObject msg = new JSONObject();
            msg.put("type", "deviceId");
            session.send(msg.toString());
            Log.i("Cursor/WsClient", "已发送 deviceId 同步请求");
        } catch (Exception e) {
            Log.w("Cursor/WsClient", "发送 deviceId 请求失败: " + e.getMessage());
        }
        CursorInputMethodService svc = session.ime;
        svc.syncConnected = true;
        svc.mainHandler.post(new DispatchTask(svc, 1));
        openLatch.countDown();
    }

    public final void startReadThread() {
        // readThread is never cleared, so a second call always throws.
        if (readThread != null) {
            throw new IllegalStateException("WebSocketClient objects are not reuseable");
        }
        readThread = new Thread(this);
        readThread.setDaemon(false);
        readThread.setName("WebSocketConnectReadThread-" + readThread.getId());
        readThread.start();
    }

    public final int getPort() {
        URI u = uri;
        int port = u.getPort();
        String scheme = u.getScheme();
        if ("wss".equals(scheme)) {
            port = port == -1 ? 443 : port;
        } else if ("ws".equals(scheme)) {
            port = port == -1 ? 80 : port;
        } else {
            throw new IllegalArgumentException("unknown scheme: " + scheme);
        }
        return port;
    }

    /**
     * Returns true only when a new socket was made here, which tells runConnection to wrap it for
     * wss. A closed existing socket throws; an open one returns false.
     */
    public final boolean openSocket() throws IOException {
        Proxy p = proxy;
        if (p != Proxy.NO_PROXY) {
            socket = new Socket(p);
            return true;
        }
        if (socket == null) {
            socket = new Socket(p);
            return true;
        }
        if (socket.isClosed()) {
            throw new IOException();
        }
        return false;
    }

    /**
     * Connects, handshakes, starts connectThread, then reads on this thread until the engine
     * reaches state 3 or 4, or the stream ends.
     */
    public final void runConnection() {
        WebSocketImpl wsEngine = engine;
        InputStream inputStream;
        try {
            boolean changed = openSocket();
            socket.setTcpNoDelay(tcpNoDelay);
            socket.setReuseAddress(reuseAddr);
            if (!socket.isConnected()) {
                // The host is resolved here whenever dnsResolver is set.
                InetSocketAddress serverAddr = (dnsResolver == null)
                        ? InetSocketAddress.createUnresolved(uri.getHost(), getPort())
                        : new InetSocketAddress(InetAddress.getByName(uri.getHost()), getPort());
                socket.connect(serverAddr, connectTimeout);
            }
            // Only a socket created in this call is wrapped, so an existing socket is never
            // wrapped twice.
            if (changed && "wss".equals(uri.getScheme())) {
                upgradeSocketToSsl();
            }
            if (socket instanceof SSLSocket) {
                SSLSocket sslSock = (SSLSocket) socket;
                SSLParameters sslParams = sslSock.getSSLParameters();
                // Hostname verification applies to every SSL socket, including one that arrived
                // already connected.
                SslParamsUtil.enableHostnameVerification(sslParams);
                sslSock.setSSLParameters(sslParams);
            }
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            sendHandshake();
        } catch (Exception e) {
            logConnectionError(e);
            wsEngine.closeConnection(-1, e.getMessage(), false);
            return;
        } catch (InternalError ie) {
            Throwable cause = ie.getCause();
            if (!(cause instanceof InvocationTargetException)) {
                throw ie;
            }
            cause = cause.getCause();
            if (!(cause instanceof IOException)) {
                throw ie;
            }
            IOException ioEx = (IOException) cause;
            logConnectionError(ioEx);
            wsEngine.closeConnection(-1, ioEx.getMessage(), false);
            return;
        }
        // The previous connectThread is interrupted and joined first, so at most one runs. An
        // interrupt during the join is ignored.
        Thread existing = connectThread;
        if (existing != null) {
            existing.interrupt();
            try {
                existing.join();
            } catch (InterruptedException e) {
                // ignore
            }
        }
        connectThread = new Thread(
                new AdbWorker(this, this, 2));
        connectThread.setDaemon(false);
        connectThread.start();
        // Each read hands only the filled bytes, 0 to read, to the engine.
        byte[] buf = new byte[16384];
        try {
            // 读取直到引擎状态变为 3 或 4
            while (engine.readyState != 3 && engine.readyState != 4) {
                int read = inputStream.read(buf);
                if (read == -1) {
                    break;
                }
                ByteBuffer byteBuffer = ByteBuffer.wrap(buf, 0, read);
                engine.decode(byteBuffer);
            }
            engine.eot();
        } catch (IOException e) {
            // Only SSL errors are logged; every I/O error still ends in engine.eot().
            if (e instanceof SSLException) {
                logConnectionError(e);
            }
            engine.eot();
        } catch (RuntimeException e) {
            logConnectionError(e);
            // 1006 is the RFC 6455 abnormal-closure code.
            engine.closeConnection(1006, e.getMessage(), false);
        }
    }

    /**
     * Null text throws before a frame is built. Text goes out UTF-8 encoded, and an
     * InvalidDataException from dataFrame.isValid() is rethrown unchecked as NotSendableException.
     */
    public final void send(String text) {
        WebSocketImpl e = engine;
        if (text == null) {
            e.getClass();
            throw new IllegalArgumentException("Cannot send 'null' data to a WebSocketImpl.");
        }
        Draft_6455 draft = e.draft;
        boolean isClient = e.role == 1;
        draft.getClass();
        FramedataImpl1 dataFrame = new FramedataImpl1(2);
        dataFrame.payload = ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
        dataFrame.transferemasked = isClient;
        try {
            dataFrame.isValid();
        } catch (InvalidDataException err) {
            throw new NotSendableException(err);
        }
        e.send(Collections.singletonList(dataFrame));
    }

    public final void sendHandshake() throws InvalidHandshakeException {
        URI requestUri = uri;
        String path = requestUri.getRawPath();
        String query = requestUri.getRawQuery();
        if (path == null || path.length() == 0) {
            path = "/";
        }
        if (query != null) {
            path = path + "?" + query;
        }
        int port = getPort();
        String host = String.valueOf(requestUri.getHost());
        host = (port != 80 && port != 443) ? (host + ":" + port) : host;
        HandshakeImpl1Client hs = new HandshakeImpl1Client();
        if (path == null) {
            throw new IllegalArgumentException("http resource descriptor must not be null");
        }
        hs.resourceDescriptor = path;
        hs.put("Host", host);
        WebSocketImpl eng = engine;
        WebSocketListener cb = eng.listener;
        Draft_6455 draft = eng.draft;
        draft.getClass();
        hs.put("Upgrade", "websocket");
        hs.put("Connection", "Upgrade");
        // A fresh 16-byte random value per handshake feeds Sec-WebSocket-Key; if encoding fails,
        // keyStr stays null.
        byte[] rand = new byte[16];
        draft.reuseableRandom.nextBytes(rand);
        String keyStr = null;
        try {
            keyStr = Base64.encodeBytes(16, rand);
        } catch (IOException e) {
            // ignore
        }
        hs.put("Sec-WebSocket-Key", keyStr);
        hs.put("Sec-WebSocket-Version", "13");
        StringBuilder extStr = new StringBuilder();
        for (IExtension ext : draft.knownExtensions) {
            ext.getClass();
        }
        if (extStr.length() != 0) {
            hs.put("Sec-WebSocket-Extensions", extStr.toString());
        }
        StringBuilder protStr = new StringBuilder();
        for (IProtocol prot : draft.knownProtocols) {
            Protocol pn = (Protocol) prot;
            // Empty names are skipped and the rest are joined with ", ".
            if (pn.providedProtocol.length() != 0) {
                if (protStr.length() > 0) {
                    protStr.append(", ");
                }
                protStr.append(pn.providedProtocol);
            }
        }
        if (protStr.length() != 0) {
            hs.put("Sec-WebSocket-Protocol", protStr.toString());
        }
        eng.handshakeRequest = hs;
        try {
            cb.getClass();
        } catch (RuntimeException e) {
            eng.log.error("Exception in startHandshake", e);
            CursorWsClient owner = (CursorWsClient) cb;
            owner.getClass();
            logConnectionError(e);
            throw new InvalidHandshakeException("rejected because of " + e);
        }
        ClientHandshake reqBuilder = eng.handshakeRequest;
        draft.getClass();
        // ---- 序列化握手请求 ----
        StringBuilder sb = new StringBuilder(100);
        if (reqBuilder instanceof ClientHandshake) {
            sb.append("GET ");
            sb.append(((HandshakeImpl1Client) reqBuilder).resourceDescriptor);
            sb.append(" HTTP/1.1");
        } else if (reqBuilder instanceof ServerHandshake) {
            sb.append("HTTP/1.1 101 ");
            ServerHandshake sh = (ServerHandshake) reqBuilder;
            sb.append(((HandshakeImpl1Server) sh).httpStatusMessage);
        } else {
            throw new IllegalArgumentException("unknown role");
        }
        // Every line ends in CRLF, and a blank line ends the headers; headers follow the key order
        // of hsHeaders.map.
        sb.append("\r\n");
        HandshakedataImpl1 hsHeaders = (HandshakedataImpl1) reqBuilder;
        java.util.Set<String> fieldNames = Collections.unmodifiableSet(hsHeaders.map.keySet());
        Iterator<String> fnIter = fieldNames.iterator();
        while (fnIter.hasNext()) {
            String fieldName = fnIter.next();
            String fv = hsHeaders.getFieldValue(fieldName);
            sb.append(fieldName);
            sb.append(": ");
            sb.append(fv);
            sb.append("\r\n");
        }
        sb.append("\r\n");
        String handshakeStr = sb.toString();
        // US-ASCII encoding turns any non-ASCII character into '?'.
        byte[] handshakeBytes = handshakeStr.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer handshakeBuf = ByteBuffer.allocate(handshakeBytes.length);
        handshakeBuf.put(handshakeBytes);
        handshakeBuf.flip();
        List<ByteBuffer> buffers = Collections.singletonList(handshakeBuf);
        // The handshake is written while holding eng.synchronizeWriteObject, so it cannot interleave with other writes
        // that take that lock.
        synchronized (eng.synchronizeWriteObject) {
            for (ByteBuffer b : buffers) {
                eng.write(b);
            }
        }
    }

    public final void upgradeSocketToSsl() throws IOException {
        // autoClose is true, so closing the SSL socket also closes the plain one beneath it.
        socket = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, uri.getHost(), getPort(), true);
    }

    @Override
    public final void run() {
        runConnection();
    }
}
