/*
 * Each case casts target and argument to the classes it needs, so a mismatched pair throws
 * ClassCastException. Case 0 hands text to the service as a CommitTextAction. Case 1 passes the
 * host:port failure message to the connector. Case 2 runs a task and always releases a waiting
 * thread. The default case is a guard: it queues a RepairTask on MainThread.executor only when the
 * client is open, its socket is not in readyState 2, the beacon is running and the service exists.
 */
package app.cursor;

import android.util.Log;

import adb.AdbConnector;
import adb.MainThread;
import adb.RepairTask;
import adb.ResolvedEndpoint;

import com.lanviza.valvivik.cursor.CursorInputMethodService;

import cursor.ConnectedSupplier;
import cursor.CursorTask;
import cursor.CursorWsClient;
import cursor.RecoveryCallback;
import cursor.WsClient;

import discovery.UdpBeacon;

import java.util.concurrent.CountDownLatch;

/**
 * Runs one of several small tasks on a target and an argument, selected by {@code type}:
 * 0 commits text, 1 reports an ADB connection failure, 2 runs a task and counts down a latch,
 * anything else starts an IME repair when the client is not connected.
 */
public final class ImeTask implements Runnable {
    public final int type;
    public final Object target;
    public final Object argument;

    public ImeTask(Object target, Object argument, int type) {
        this.type = type;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public void run() {
        switch (type) {
            case 0: {
                CursorInputMethodService service = (CursorInputMethodService) target;
                String text = (String) argument;
                // Newlines are escaped only for the log line, so "a\nb" logs on one line as a\\nb.
                // The action and its label still receive the raw text.
                String logText = text.replace("\n", "\\n");
                Log.d("Cursor/Ime", "commitText 主线程执行 text=\"" + logText + "\"");
                service.runOnInputConnection("commitText: " + text, new CommitTextAction(text));
                break;
            }
            case 1: {
                AdbConnector connector = (AdbConnector) target;
                ResolvedEndpoint endpoint = (ResolvedEndpoint) argument;
                String message = "ADB 连接失败 " + endpoint.host + ":" + endpoint.port;
                connector.onFailure(message);
                break;
            }
            case 2: {
                Runnable taskRunner = (Runnable) target;
                CountDownLatch latch = (CountDownLatch) argument;
                try {
                    taskRunner.run();
                } finally {
                    latch.countDown();
                }
                break;
            }
            default: {
                WsClient client = (WsClient) target;
                String localIp = (String) argument;
                // A closed client gets no repair.
                if (client.closed) break;
                CursorWsClient socketClient = client.socket;
                // A socket already in readyState 2 needs no repair; a null socket falls through to
                // the repair checks.
                if (socketClient != null && socketClient.engine.readyState == 2) break;
                UdpBeacon beacon = client.beacon;
                // Repair needs the beacon to be running; without it the task does nothing.
                if (beacon != null && beacon.isRunning()) {
                    CursorInputMethodService service = client.ime;
                    ConnectedSupplier supplier = new ConnectedSupplier(client);
                    RecoveryCallback callback = new RecoveryCallback(client, 1);
                    CursorTask taskRunner = new CursorTask(client, 2);
                    if (service != null) {
                        // The supplier, callback and task all wrap the same client, which the
                        // RepairTask can use to query and report back.
                        RepairTask repairTask = new RepairTask(service, callback, taskRunner, localIp, supplier);
                        MainThread.executor.execute(repairTask);
                    }
                }
                break;
            }
        }
    }
}
