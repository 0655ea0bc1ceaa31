package adb;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import app.cursor.ImeTask;

import com.lanviza.valvivik.cursor.CursorInputMethodService;
import com.tananaev.adblib.AdbBase64;
import com.tananaev.adblib.AdbConnection;
import com.tananaev.adblib.AdbCrypto;
import com.tananaev.adblib.AdbStream;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Finds this device's ADB daemon over mDNS, starts valvivik-scrcpy through it, then runs
 * taskRunner on the main thread and reports to the callback. Network work runs on its own thread.
 */
public final class RepairTask implements Runnable {
    private static final String TAG = "Cursor/AdbRecovery";
    public static final String SERVICE_TYPE = "_adb._tcp";
    /** The shell command that starts valvivik-scrcpy. */
    public static final String START_SCRCPY_COMMAND =
            "CLASSPATH=/data/local/tmp/valvivik-scrcpy.jar app_process / valvivik.scrcpy.Server";
    public static final long DISCOVERY_TIMEOUT_MS = 10000L;

    public final CursorInputMethodService service;
    public final AdbConnector callback;
    public final Runnable taskRunner;
    public final String localIp;
    public final Supplier<Object> supplier;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean finished;
    private NsdManager.DiscoveryListener discovery;

    public RepairTask(CursorInputMethodService service, AdbConnector callback, Runnable taskRunner,
                      String localIp, Supplier<Object> supplier) {
        this.service = service;
        this.callback = callback;
        this.taskRunner = taskRunner;
        this.localIp = localIp;
        this.supplier = supplier;
    }

    @Override
    public final void run() {
        if (Boolean.TRUE.equals(supplier.get())) {
            callback.onSuccess();
            return;
        }
        NsdManager nsd = (NsdManager) service.getSystemService(Context.NSD_SERVICE);
        discovery = new NsdManager.DiscoveryListener() {
            @Override
            public void onServiceFound(NsdServiceInfo info) {
                nsd.resolveService(info, new NsdManager.ResolveListener() {
                    @Override
                    public void onServiceResolved(NsdServiceInfo resolved) {
                        InetAddress host = resolved.getHost();
                        if (host == null || !host.getHostAddress().equals(localIp) || !claim()) return;
                        nsd.stopServiceDiscovery(discovery);
                        ResolvedEndpoint endpoint = new ResolvedEndpoint(host.getHostAddress(), resolved.getPort());
                        new Thread(() -> startScrcpy(endpoint), "Cursor-AdbClient").start();
                    }

                    @Override
                    public void onResolveFailed(NsdServiceInfo info, int errorCode) {
                        Log.w(TAG, "mDNS 解析失败: " + errorCode);
                    }
                });
            }

            @Override
            public void onServiceLost(NsdServiceInfo info) {
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                if (claim()) callback.onFailure("mDNS 发现失败: " + errorCode);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            }
        };
        nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discovery);
        mainHandler.postDelayed(() -> {
            if (!claim()) return;
            nsd.stopServiceDiscovery(discovery);
            callback.onFailure("未发现本机 ADB 服务 " + localIp);
        }, DISCOVERY_TIMEOUT_MS);
    }

    /** Only the first outcome of a discovery counts. */
    private synchronized boolean claim() {
        if (finished) return false;
        finished = true;
        return true;
    }

    private void startScrcpy(ResolvedEndpoint endpoint) {
        try (Socket socket = new Socket("127.0.0.1", endpoint.port);
             AdbConnection connection = AdbConnection.create(socket, loadKeyPair())) {
            if (!connection.connect(10, TimeUnit.SECONDS, false)) {
                throw new IOException("ADB 握手超时");
            }
            AdbStream stream = connection.open("shell:" + START_SCRCPY_COMMAND);
            Log.i(TAG, "已启动 valvivik-scrcpy: " + new String(stream.read()).trim());
        } catch (Exception e) {
            Log.e(TAG, "ADB 连接失败: " + e.getMessage());
            mainHandler.post(new ImeTask(callback, endpoint, 1));
            return;
        }
        CountDownLatch latch = new CountDownLatch(1);
        mainHandler.post(new ImeTask(taskRunner, latch, 2));
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        callback.onSuccess();
    }

    /** The key pair kept in the app's files, made on first use. */
    private AdbCrypto loadKeyPair() throws Exception {
        File dir = service.getFilesDir();
        File privateKey = new File(dir, "adbkey");
        File publicKey = new File(dir, "adbkey.pub");
        AdbBase64 base64 = data -> Base64.encodeToString(data, Base64.NO_WRAP);
        if (privateKey.exists() && publicKey.exists()) {
            return AdbCrypto.loadAdbKeyPair(base64, privateKey, publicKey);
        }
        AdbCrypto crypto = AdbCrypto.generateAdbKeyPair(base64);
        crypto.saveAdbKeyPair(privateKey, publicKey);
        return crypto;
    }
}
