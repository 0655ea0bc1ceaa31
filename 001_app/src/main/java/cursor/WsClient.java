package cursor;

import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import adb.MainThread;
import adb.RepairTask;

import app.cursor.DeleteBackwardTask;
import app.cursor.DispatchTask;
import app.cursor.ImeTask;
import app.cursor.SetSelectionTask;

import com.lanviza.valvivik.cursor.CursorInputMethodService;

import discovery.DeviceInfo;
import discovery.UdpBeacon;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The IME's session with valvivik-scrcpy: one CursorWsClient at a time, reconnects with backoff,
 * and the discovery beacon and recovery that start when the connection stays down.
 */
public final class WsClient {
    private static final String TAG = "Cursor/WsClient";
    public static final String SERVER_URI = "ws://127.0.0.1:19870";
    public static final long INITIAL_RECONNECT_DELAY = 3000L;
    public static final long MAX_RECONNECT_DELAY = 30000L;
    /** How long the connection stays down before ADB recovery starts. */
    public static final long RECOVERY_THRESHOLD = 15000L;
    /** After ensureReady, neither beacon nor recovery starts for this long. */
    public static final long SUPPRESSION = 60000L;
    public static final long REPAIR_POLL_SECONDS = 5L;

    public static volatile WsClient instance;
    public static volatile long adbReadyTime;

    public final CursorInputMethodService ime;
    public volatile boolean closed;
    public ScheduledExecutorService scheduler;
    public volatile CursorWsClient socket;
    public volatile UdpBeacon beacon;
    public volatile long disconnectTime;
    public volatile long reconnectDelay = INITIAL_RECONNECT_DELAY;
    public volatile boolean recoveryStarted;
    public volatile boolean adbRecovering;
    public volatile Future<?> heartbeatFuture;

    public WsClient(CursorInputMethodService ime) {
        this.ime = ime;
    }

    public final void start() {
        instance = this;
        connect();
    }

    /** A CursorWsClient is single-use, so each attempt makes a new one. */
    public final synchronized void connect() {
        if (closed) return;
        CursorWsClient current = socket;
        if (current != null && (current.engine.readyState == 1 || current.engine.readyState == 2)) return;
        socket = new CursorWsClient(this, URI.create(SERVER_URI));
        socket.startReadThread();
    }

    public final void send(String text) {
        CursorWsClient current = socket;
        if (current == null || current.engine.readyState != 2) {
            Log.w(TAG, "未连接，丢弃消息: " + text);
            return;
        }
        try {
            current.send(text);
        } catch (RuntimeException e) {
            Log.w(TAG, "发送失败: " + e.getMessage());
        }
    }

    /**
     * Connects again after reconnectDelay, which doubles up to MAX_RECONNECT_DELAY. Once the
     * connection has been down past RECOVERY_THRESHOLD, one ADB recovery starts per outage.
     */
    public final void scheduleReconnect() {
        if (closed) return;
        long now = System.currentTimeMillis();
        if (!recoveryStarted && disconnectTime != 0 && now - disconnectTime > RECOVERY_THRESHOLD
                && now - adbReadyTime >= SUPPRESSION) {
            recoveryStarted = true;
            adbRecovering = true;
            Log.i(TAG, "连接中断超过阈值，开始 ADB 恢复");
            MainThread.executor.execute(new RepairTask(ime, new RecoveryCallback(this, 0),
                    new CursorTask(this, 0), DeviceInfo.getLocalIpAddress(), new ConnectedSupplier(this)));
        }
        long delay = reconnectDelay;
        reconnectDelay = Math.min(delay * 2, MAX_RECONNECT_DELAY);
        try {
            scheduler.schedule(new CursorTask(this, 0), delay, TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            Log.w(TAG, "重连调度失败: " + e.getMessage());
        }
    }

    /** Starts the UDP beacon and the mDNS repair polling, outside the suppression window. */
    public final synchronized void startBeacon() {
        if (closed) return;
        if (System.currentTimeMillis() - adbReadyTime < SUPPRESSION) {
            Log.i(TAG, "ensureReady 抑制期内，不启动信标");
            return;
        }
        if (beacon != null && beacon.isRunning()) return;
        UdpBeacon udpBeacon = new UdpBeacon(ime.deviceInfo);
        try {
            DatagramSocket datagramSocket = new DatagramSocket(null);
            datagramSocket.setReuseAddress(true);
            datagramSocket.setBroadcast(true);
            datagramSocket.bind(new InetSocketAddress(19871));
            udpBeacon.socket = datagramSocket;
        } catch (Exception e) {
            Log.e(TAG, "启动 UDP 信标失败: " + e.getMessage());
            return;
        }
        udpBeacon.running = true;
        udpBeacon.listenerThread = new Thread(new DispatchTask(udpBeacon, 3), "Cursor-UdpBeacon");
        udpBeacon.listenerThread.setDaemon(true);
        beacon = udpBeacon;
        udpBeacon.listenerThread.start();
        Log.i(TAG, "UDP 信标已启动");
        if (heartbeatFuture == null) {
            heartbeatFuture = scheduler.scheduleWithFixedDelay(
                    new ImeTask(this, DeviceInfo.getLocalIpAddress(), 3),
                    REPAIR_POLL_SECONDS, REPAIR_POLL_SECONDS, TimeUnit.SECONDS);
        }
    }

    public final synchronized void stopBeacon() {
        UdpBeacon current = beacon;
        if (current == null) return;
        current.running = false;
        current.closeSocket();
        Log.i(TAG, "UDP 信标已停止");
    }

    public final void handleImeCursor(JSONObject json) {
        ime.mainHandler.post(new SetSelectionTask(ime,
                json.optInt("selectionStart", 0), json.optInt("selectionEnd", 0)));
    }

    public final void handleImeInput(JSONObject json) {
        String action = json.optString("action", "");
        switch (action) {
            case "commitText":
                ime.mainHandler.post(new ImeTask(ime, json.optString("text", ""), 0));
                break;
            case "deleteBackward":
                ime.mainHandler.post(new DeleteBackwardTask(ime, json.optInt("length", 1)));
                break;
            case "performEnter":
                ime.mainHandler.post(new DispatchTask(ime, 0));
                break;
            case "clearText":
                ime.mainHandler.post(new DispatchTask(ime, 2));
                break;
            default:
                Log.w(TAG, "未知 imeInput action: " + action);
        }
    }

    /**
     * Reads the editor on the main thread and answers with imeData in imeStart's field names.
     */
    public final void sendImeData() {
        JSONObject msg = new JSONObject();
        CountDownLatch latch = new CountDownLatch(1);
        ime.mainHandler.post(new ImeTask((Runnable) () -> {
            try {
                EditorInfo info = ime.editorInfo;
                msg.put("type", "imeData");
                msg.put("inputType", info != null ? info.inputType : 0);
                msg.put("hint", info != null && info.hintText != null ? info.hintText.toString() : "");
                msg.put("imeOptions", info != null ? info.imeOptions : 0);
                InputConnection ic = ime.getCurrentInputConnection();
                ExtractedText extracted = ic == null ? null : ic.getExtractedText(new ExtractedTextRequest(), 0);
                msg.put("text", extracted != null && extracted.text != null ? extracted.text.toString() : "");
                msg.put("selectionStart", extracted != null ? extracted.startOffset + extracted.selectionStart : 0);
                msg.put("selectionEnd", extracted != null ? extracted.startOffset + extracted.selectionEnd : 0);
            } catch (Exception e) {
                Log.e(TAG, "读取输入框失败: " + e.getMessage());
            }
        }, latch, 2));
        try {
            if (!latch.await(3, TimeUnit.SECONDS)) {
                Log.w(TAG, "读取输入框超时");
                return;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        send(msg.toString());
    }

    /** Persists a valid id that differs from the stored one and announces it while the beacon runs. */
    public final void handleDeviceId(JSONObject json) {
        String id = json.optString("deviceId", "").trim();
        DeviceInfo info = ime.deviceInfo;
        if (!DeviceInfo.isValidDeviceId(id) || id.equals(info.getDeviceId())) return;
        if (info.persistDeviceId(id)) {
            Log.i(TAG, "deviceId 已同步: " + id);
            UdpBeacon current = beacon;
            if (current != null) {
                current.sendQuickAnnounce();
            }
        }
    }
}
