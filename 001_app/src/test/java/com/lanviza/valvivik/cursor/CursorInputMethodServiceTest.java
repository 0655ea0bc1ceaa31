package com.lanviza.valvivik.cursor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import adb.RepairTask;
import adbd.AdbDaemon;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import app.cursor.ImeTask;
import cursor.WsClient;
import discovery.DeviceInfo;
import discovery.UdpBeacon;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import scrcpy.ScrcpyServer;

@RunWith(RobolectricTestRunner.class)
public class CursorInputMethodServiceTest {
    protected ScrcpyServer server;
    protected ServiceController<CursorInputMethodService> controller;
    protected CursorInputMethodService ime;
    protected WsClient session;
    protected EditText editor;
    protected final EditorInfo info = new EditorInfo();

    @Before
    public void setUp() {
        WsClient.adbReadyTime = 0;
        editor = new EditText(RuntimeEnvironment.getApplication());
        editor.setHint("search");
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null && CursorInputMethodService.instance != null) controller.destroy();
        if (server != null) server.stop(1000);
    }

    protected void startServer() throws Exception {
        server = new ScrcpyServer(19870);
        server.start();
        assertTrue(server.started.await(5, TimeUnit.SECONDS));
    }

    protected void startIme() {
        controller = Robolectric.buildService(CursorInputMethodService.class).create();
        ime = controller.get();
        session = ime.wsClient;
        ime.onCreateInputMethodInterface().startInput(editor.onCreateInputConnection(info), info);
        ime.onCreateInputView();
    }

    protected boolean connected() {
        return session.socket != null && session.socket.engine.readyState == 2;
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    protected void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    protected void serverSays(String json) throws Exception {
        server.broadcast(json);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String notificationText() {
        Notification n = shadowOf(ime).getLastForegroundNotification();
        return n.extras.getString(Notification.EXTRA_TITLE) + " " + n.extras.getString(Notification.EXTRA_TEXT);
    }

    private String hint() {
        return ((TextView) ime.rootLayout.findViewWithTag("hint_text")).getText().toString();
    }

    @Test
    public void createConnectsOnceTheServerIsUpAndDestroyCloses() throws Exception {
        startIme();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = ime.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("cursor_service"));
        assertTrue(notificationText().matches("ws://[0-9.]+:19870 已断开"));
        assertTrue(hint().contains("请打开"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertSame(session, WsClient.instance);
        startServer();
        assertNotNull(server.next("cursorRegister", 8000));
        assertNotNull(server.next("deviceId", 2000));
        await(() -> notificationText().endsWith("已连接"));
        assertTrue(hint().contains("同步输入中"));
        controller.destroy();
        assertEquals(Integer.valueOf(1000), server.closes.poll(5, TimeUnit.SECONDS));
        assertNull(WsClient.instance);
        assertNull(session.scheduler);
        assertTrue(session.closed);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void serverGoneDisconnectsAndReconnectsWithGrowingDelay() throws Exception {
        startServer();
        startIme();
        await(this::connected);
        server.stop(1000);
        await(() -> !ime.syncConnected);
        await(() -> session.reconnectDelay == 12000L);
        assertTrue(session.disconnectTime > 0);
        startServer();
        await(() -> ime.syncConnected);
        assertEquals(3000L, session.reconnectDelay);
        assertEquals(0L, session.disconnectTime);
    }

    @Test
    public void serverMessagesReachTheEditor() throws Exception {
        startServer();
        startIme();
        await(() -> ime.syncConnected);
        boolean[] done = {false};
        editor.setOnEditorActionListener((v, action, event) -> done[0] = action == EditorInfo.IME_ACTION_DONE);
        serverSays("{\"type\":\"imeInput\",\"action\":\"commitText\",\"text\":\"hello world\"}");
        assertEquals("hello world", editor.getText().toString());
        serverSays("{\"type\":\"imeInput\",\"action\":\"deleteBackward\",\"length\":2}");
        assertEquals("hello wor", editor.getText().toString());
        serverSays("{\"type\":\"imeCursor\",\"selectionStart\":1,\"selectionEnd\":4}");
        assertEquals(1, editor.getSelectionStart());
        assertEquals(4, editor.getSelectionEnd());
        server.received.clear();
        serverSays("{\"type\":\"imeRequest\"}");
        JSONObject data = new JSONObject(server.next("imeData", 3000));
        assertEquals("hello wor", data.getString("text"));
        assertEquals(1, data.getInt("selectionStart"));
        assertEquals(4, data.getInt("selectionEnd"));
        assertEquals("search", data.getString("hint"));
        serverSays("{\"type\":\"imeInput\",\"action\":\"performEnter\"}");
        assertTrue(done[0]);
        serverSays("{\"type\":\"nonsense\"}");
        serverSays("{not json");
        serverSays("{\"type\":\"imeInput\",\"action\":\"fly\"}");
        assertEquals("hello wor", editor.getText().toString());
        serverSays("{\"type\":\"imeInput\",\"action\":\"clearText\"}");
        assertEquals("", editor.getText().toString());
        serverSays("{\"type\":\"deviceId\",\"deviceId\":\"server-chosen-id\"}");
        assertEquals("server-chosen-id", new discovery.IdentityStore(ime).loadStableDeviceId());
        serverSays("{\"type\":\"force_landscape\",\"enable\":true}");
        assertTrue(ime.overlay.visible);
        assertEquals(1, ime.overlay.layoutParams.width);
        serverSays("{\"type\":\"force_landscape_query\",\"requestId\":\"r7\"}");
        JSONObject state = new JSONObject(server.next("force_landscape_state", 3000));
        assertEquals("r7", state.getString("requestId"));
        assertTrue(state.getBoolean("enable"));
        serverSays("{\"type\":\"force_landscape\",\"enable\":false}");
        assertFalse(ime.overlay.visible);
        assertNull(ime.overlay.view);
    }

    @Test
    public void inputViewRestoresTheInputMethodOrOpensThePicker() throws Exception {
        startIme();
        View button = ((ViewGroup) ime.rootLayout).getChildAt(1);
        assertEquals("还原输入法", ((TextView) button).getText().toString());
        assertFalse(ime.onEvaluateFullscreenMode());
        button.performClick();
        assertTrue(ShadowLog.getLogsForTag("Cursor/Ime").stream().anyMatch(l -> l.msg.contains("系统输入法选择器")));
        assertTrue(ime.onEvaluateInputViewShown());
        startServer();
        await(() -> ime.syncConnected);
        button.performClick();
        assertNotNull(server.next("restoreInputMethod", 3000));
        assertEquals(View.GONE, ime.rootLayout.getVisibility());
        assertFalse(ime.onEvaluateInputViewShown());
        ime.onStartInputView(info, false);
        assertEquals("search", new JSONObject(server.next("imeStart", 3000)).getString("hint"));
        assertTrue(ime.onEvaluateInputViewShown());
        assertEquals(View.VISIBLE, ime.rootLayout.getVisibility());
    }

    @Test
    public void providerAnswersEnsureReadyAndRefusesOtherMethods() {
        CursorProvider provider = Robolectric.setupContentProvider(CursorProvider.class);
        assertFalse(provider.call("ensureReady", null, null).getBoolean("serviceReady"));
        startIme();
        long before = System.currentTimeMillis();
        Bundle ready = provider.call("ensureReady", null, null);
        assertTrue(ready.getBoolean("ok"));
        assertTrue(ready.getBoolean("serviceReady"));
        assertTrue(WsClient.adbReadyTime >= before);
        Bundle other = provider.call("restart", null, null);
        assertFalse(other.getBoolean("ok"));
        assertEquals("Unknown method: restart", other.getString("error"));
    }

    @Test
    public void packageReplacedStartsTheServiceInTheForeground() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        new PackageReplacedReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED));
        assertNull(shadowOf(app).getNextStartedService());
        new PackageReplacedReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(CursorInputMethodService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    private void send(DatagramSocket socket, String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 19871));
    }

    private JSONObject receive(DatagramSocket socket) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        try {
            socket.receive(packet);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
    }

    @Test
    public void beaconAnswersProbesOnlyAndAnnouncesANewId() throws Exception {
        System.setProperty(UdpBeacon.BROADCAST_ADDRESS_SETTING, "127.0.0.2");
        startIme();
        session.startBeacon();
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             DatagramSocket quick = new DatagramSocket(null)) {
            quick.setReuseAddress(true);
            quick.bind(new InetSocketAddress("127.0.0.2", 19871));
            quick.setSoTimeout(3000);
            probe.setSoTimeout(500);
            for (String ignored : new String[] {"{\"magic\":\"v0\",\"type\":\"probe\"}",
                    "{\"magic\":\"valvivik_discovery_v1\",\"type\":\"announce\"}", "{bad"}) {
                send(probe, ignored);
                assertNull(receive(probe));
            }
            send(probe, "{\"magic\":\"valvivik_discovery_v1\",\"type\":\"probe\"}");
            JSONObject announce = receive(probe);
            assertEquals("valvivik_discovery_v1", announce.getString("magic"));
            assertEquals("announce", announce.getString("type"));
            assertEquals(ime.deviceInfo.getDeviceId(), announce.getString("deviceId"));
            assertEquals(DeviceInfo.getDeviceName(), announce.getString("deviceName"));
            assertEquals(DeviceInfo.getLocalIpAddress(), announce.getString("host"));
            assertEquals(19870, announce.getInt("servicePort"));
            assertEquals("1.0.0", announce.getString("version"));
            assertFalse(announce.getBoolean("scrcpyAlive"));
            session.handleDeviceId(new JSONObject().put("deviceId", "fresh-device-id"));
            assertEquals("fresh-device-id", receive(quick).getString("deviceId"));
        }
    }

    @Test
    public void beaconStopsOnConnectAndEnsureReadySuppressesBeaconAndRecovery() throws Exception {
        startIme();
        session.startBeacon();
        assertTrue(session.beacon.isRunning());
        startServer();
        await(this::connected);
        assertFalse(session.beacon.isRunning());
        session.startBeacon();
        Robolectric.setupContentProvider(CursorProvider.class).call("ensureReady", null, null);
        assertFalse(session.beacon.isRunning());
        session.startBeacon();
        assertFalse(session.beacon.isRunning());
        session.disconnectTime = 1;
        session.scheduleReconnect();
        assertFalse(session.recoveryStarted);
    }

    private List<NsdManager.DiscoveryListener> discoveries() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowNsdManager nsd = Shadow.extract(ime.getSystemService(NsdManager.class));
        List<NsdManager.DiscoveryListener> listeners = nsd.getDiscoveryListeners("_adb._tcp");
        return listeners == null ? new java.util.ArrayList<>() : listeners;
    }

    /** Plays mDNS: the newest discovery finds this device's ADB service on that port. */
    private void reportAdb(int port) throws Exception {
        List<NsdManager.DiscoveryListener> listeners = discoveries();
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("adb-device");
        found.setServiceType("_adb._tcp");
        listeners.get(listeners.size() - 1).onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setHost(InetAddress.getByName(DeviceInfo.getLocalIpAddress()));
        resolved.setPort(port);
        ShadowNsdManager nsd = Shadow.extract(ime.getSystemService(NsdManager.class));
        List<NsdManager.ResolveListener> resolves = nsd.getResolveListeners(found);
        resolves.get(resolves.size() - 1).onServiceResolved(resolved);
    }

    private AdbDaemon daemon(BlockingQueue<String> commands) throws Exception {
        return new AdbDaemon(command -> {
            commands.add(command);
            try {
                startServer();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void longOutageStartsOneAdbRecoveryThatBringsTheServerUp() throws Exception {
        startIme();
        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        try (AdbDaemon daemon = daemon(commands)) {
            session.disconnectTime = System.currentTimeMillis() - WsClient.RECOVERY_THRESHOLD - 1000;
            session.scheduleReconnect();
            session.scheduleReconnect();
            assertEquals(1, discoveries().size());
            assertTrue(session.adbRecovering);
            reportAdb(daemon.port());
            await(() -> ime.syncConnected && !session.adbRecovering);
            assertEquals(RepairTask.START_SCRCPY_COMMAND, commands.poll());
            assertNull(session.beacon);
        }
    }

    @Test
    public void failedAdbRecoveryStartsTheBeacon() throws Exception {
        startIme();
        session.disconnectTime = 1;
        session.scheduleReconnect();
        reportAdb(closedPort());
        await(() -> session.beacon != null && session.beacon.isRunning());
        assertFalse(session.adbRecovering);
        assertNotNull(session.heartbeatFuture);
    }

    @Test
    public void mdnsRepairRunsOnlyWhileTheBeaconRunsAndStopsOnSuccess() throws Exception {
        startServer();
        startIme();
        String ip = DeviceInfo.getLocalIpAddress();
        await(this::connected);
        session.startBeacon();
        new ImeTask(session, ip, 3).run();
        assertTrue(discoveries().isEmpty());
        server.stop(1000);
        await(() -> !ime.syncConnected);
        session.beacon.running = false;
        new ImeTask(session, ip, 3).run();
        assertTrue(discoveries().isEmpty());
        session.closed = true;
        session.startBeacon();
        new ImeTask(session, ip, 3).run();
        assertTrue(discoveries().isEmpty());
        session.closed = false;
        session.startBeacon();
        new ImeTask(session, ip, 3).run();
        reportAdb(closedPort());
        Thread.sleep(500);
        discoveries();
        assertTrue(session.beacon.isRunning());
        assertNotNull(session.heartbeatFuture);
        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        try (AdbDaemon daemon = daemon(commands)) {
            new ImeTask(session, ip, 3).run();
            reportAdb(daemon.port());
            await(() -> session.heartbeatFuture == null);
            assertFalse(session.beacon.isRunning());
            assertEquals(RepairTask.START_SCRCPY_COMMAND, commands.poll());
        }
    }
}
