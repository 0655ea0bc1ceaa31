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
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

/**
 * Single-use WebSocket client. It connects and reads on its own thread, routes JSON messages to
 * the session and mirrors the connection state to the IME service.
 */
public final class CursorWsClient extends f.a_2 implements Runnable, f.b_2 {
    public URI uri = null;
    public f.d_2 engine = null;
    public Socket socket = null;
    public final Proxy proxy = Proxy.NO_PROXY;
    public Thread readThread;
    public Thread connectThread;
    public final CountDownLatch openLatch = new CountDownLatch(1);
    public final CountDownLatch closeLatch = new CountDownLatch(1);
    public int connectTimeout = 0;
    public IdentityStore strategy = null;
    public final WsClient session;
    public OutputStream outputStream;

    public CursorWsClient(WsClient session, URI serverURI) {
        super();
        this.session = session;
        // One protocol entry with an empty name and no extensions; sendHandshake skips empty
        // names, so no protocol header is sent.
        h.b_2 protocolDraft = new h.b_2(
                Collections.emptyList(),
                Collections.singletonList(new n.b_2("")),
                Integer.MAX_VALUE);
        this.uri = serverURI;
        this.strategy = new IdentityStore(this);
        // A timeout of 0 makes Socket.connect wait without limit.
        this.connectTimeout = 0;
        c = false;
        d = false;
        engine = new f.d_2(this, protocolDraft);
    }

    public static void logConnectionError(Exception cause) {
        Log.e("Cursor/WsClient", "连接错误: " + cause.getMessage());
    }

    @Override
    public final void a(int code, String reason, boolean remote) {
        synchronized (i) {
            if (e != null || f != null) {
                h = false;
                b_3.l("Connection lost timer stopped");
                e();
            }
        }
        Thread t = connectThread;
        if (t != null) t.interrupt();
        Log.w("Cursor/WsClient", "连接断开: code=" + code + ", reason=" + reason + ", remote=" + remote);
        CursorInputMethodService svc = session.ime;
        svc.syncConnected = false;
        svc.mainHandler.post(new DispatchTask(svc, 1));
        // Only the first drop since the last open is stamped; c() resets it to 0, so repeated
        // failures count from the original drop.
        if (session.disconnectTime == 0) {
            session.disconnectTime = System.currentTimeMillis();
        }
        session.scheduleReconnect();
        openLatch.countDown();
        closeLatch.countDown();
    }

    @Override
    public final void b(String message) {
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
    public final void c(m.b_2 handshakedata) {
        synchronized (i) {
            if (g <= 0) {
                b_3.l("Connection lost timer deactivated");
            } else {
                b_3.l("Connection lost timer started");
                h = true;
                f();
            }
        }
        m.f_2 serverHandshake = (m.f_2) handshakedata;
        Log.i("Cursor/WsClient", "已连接到 valvivik-scrcpy");
        session.reconnectDelay = 3000L;
        session.disconnectTime = 0L;
        session.recoveryStarted = false;
        session.adbRecovering = false;
        session.stopBeacon();
        WsClient s = session;
        try {
            JSONObject msg = new JSONObject();
            msg.put("type", "cursorRegister");
            s.send(msg.toString());
            Log.i("Cursor/WsClient", "已发送 cursorRegister");
        } catch (Exception e) {
            Log.e("Cursor/WsClient", "发送注册消息失败: " + e.getMessage());
        }
        WsClient s2 = session;
        try {
            JSONObject msg = new JSONObject();
            msg.put("type", "deviceId");
            s2.send(msg.toString());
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
        f.d_2 wsEngine = engine;
        InputStream inputStream;
        try {
            boolean changed;
            changed = openSocket();
            socket.setTcpNoDelay(c);
            socket.setReuseAddress(d);
            if (!socket.isConnected()) {
                IdentityStore st = strategy;
                // The host is resolved here whenever strategy is set.
                InetSocketAddress serverAddr = (st == null)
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
            Exception ex2 = e;
            logConnectionError(ex2);
            wsEngine.d(-1, ex2.getMessage(), false);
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
            wsEngine.d(-1, ioEx.getMessage(), false);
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
            while (engine.e_3 != 3 && engine.e_3 != 4) {
                int read = inputStream.read(buf);
                if (read == -1) {
                    break;
                }
                ByteBuffer byteBuffer = ByteBuffer.wrap(buf, 0, read);
                engine.e(byteBuffer);
            }
            engine.g();
        } catch (IOException e) {
            // Only SSL errors are logged; every I/O error still ends in engine.g().
            if (e instanceof SSLException) {
                logConnectionError(e);
            }
            engine.g();
        } catch (RuntimeException e) {
            logConnectionError(e);
            // 1006 is the RFC 6455 abnormal-closure code.
            engine.d(1006, e.getMessage(), false);
        }
    }

    /**
     * Null text throws before a frame is built. Text goes out UTF-8 encoded, and a j.c_2 from
     * dataFrame.b() is rethrown unchecked as j.g.
     */
    public final void send(String text) {
        f.d_2 e = engine;
        if (text == null) {
            e.getClass();
            throw new IllegalArgumentException("Cannot send 'null' data to a WebSocketImpl.");
        }
        h.b_2 draft = e.f;
        boolean isClient = e.g == 1;
        draft.getClass();
        l.a_2 dataFrame = new l.a_2(2);
        CodingErrorAction enc = o.a_2.a;
        dataFrame.c = ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
        dataFrame.d = isClient;
        try {
            dataFrame.b();
        } catch (j.c_2 err) {
            throw new j.g(err);
        }
        e.j(Collections.singletonList(dataFrame));
    }

    public final void sendHandshake() throws j.e_2 {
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
        m.c_2 hs = new m.c_2();
        if (path == null) {
            throw new IllegalArgumentException("http resource descriptor must not be null");
        }
        hs.b = path;
        hs.b("Host", host);
        f.d_2 eng = engine;
        f.c_2 cb = eng.c;
        h.b_2 draft = eng.f;
        draft.getClass();
        hs.b("Upgrade", "websocket");
        hs.b("Connection", "Upgrade");
        // A fresh 16-byte random value per handshake feeds Sec-WebSocket-Key; if encoding fails,
        // keyStr stays null.
        byte[] rand = new byte[16];
        draft.l.nextBytes(rand);
        String keyStr = null;
        try {
            keyStr = r.i_2.d(16, rand);
        } catch (IOException e) {
            // ignore
        }
        hs.b("Sec-WebSocket-Key", keyStr);
        hs.b("Sec-WebSocket-Version", "13");
        StringBuilder extStr = new StringBuilder();
        for (k.a_2 ext : (ArrayList<k.a_2>) draft.e_3) {
            ext.getClass();
        }
        if (extStr.length() != 0) {
            hs.b("Sec-WebSocket-Extensions", extStr.toString());
        }
        StringBuilder protStr = new StringBuilder();
        for (n.a_2 prot : (ArrayList<n.a_2>) draft.h) {
            n.b_2 pn = (n.b_2) prot;
            // Empty names are skipped and the rest are joined with ", ".
            if (pn.a.length() != 0) {
                if (protStr.length() > 0) {
                    protStr.append(", ");
                }
                protStr.append(pn.a);
            }
        }
        if (protStr.length() != 0) {
            hs.b("Sec-WebSocket-Protocol", protStr.toString());
        }
        eng.i_3 = hs;
        try {
            cb.getClass();
        } catch (RuntimeException e) {
            eng.a.a("Exception in startHandshake", e);
            CursorWsClient owner = (CursorWsClient) cb;
            owner.getClass();
            logConnectionError(e);
            throw new j.e_2("rejected because of " + e);
        }
        m.a_2 reqBuilder = eng.i_3;
        draft.getClass();
        // ---- 序列化握手请求 ----
        StringBuilder sb = new StringBuilder(100);
        if (reqBuilder instanceof m.a_2) {
            sb.append("GET ");
            sb.append(((m.c_2) reqBuilder).b);
            sb.append(" HTTP/1.1");
        } else if (reqBuilder instanceof m.f_2) {
            sb.append("HTTP/1.1 101 ");
            m.f_2 sh = (m.f_2) reqBuilder;
            sb.append(((m.d_2) sh).b);
        } else {
            throw new IllegalArgumentException("unknown role");
        }
        // Every line ends in CRLF, and a blank line ends the headers; headers follow the key order
        // of hsHeaders.a.
        sb.append("\r\n");
        m.e_2 hsHeaders = (m.e_2) reqBuilder;
        java.util.Set<String> fieldNames = Collections.unmodifiableSet(hsHeaders.a.keySet());
        Iterator<String> fnIter = fieldNames.iterator();
        while (fnIter.hasNext()) {
            String fieldName = fnIter.next();
            String fv = hsHeaders.a(fieldName);
            sb.append(fieldName);
            sb.append(": ");
            sb.append(fv);
            sb.append("\r\n");
        }
        sb.append("\r\n");
        String handshakeStr = sb.toString();
        CodingErrorAction enc = o.a_2.a;
        // US-ASCII encoding turns any non-ASCII character into '?'.
        byte[] handshakeBytes = handshakeStr.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer handshakeBuf = ByteBuffer.allocate(handshakeBytes.length + 0);
        handshakeBuf.put(handshakeBytes);
        handshakeBuf.flip();
        List<ByteBuffer> buffers = Collections.singletonList(handshakeBuf);
        // The handshake is written while holding eng.n, so it cannot interleave with other writes
        // that take that lock.
        synchronized (eng.n) {
            for (ByteBuffer b : buffers) {
                eng.k(b);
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
