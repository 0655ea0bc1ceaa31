package cursor;

import android.util.Log;

import adb.AdbConnector;

import java.util.concurrent.Future;

/**
 * 恢复回调：
 *   mode 0 = ADB 恢复回调
 *   其它 mode = mDNS 修复回调（只处理成功）
 */
public final class RecoveryCallback implements AdbConnector {
    public final int mode;
    public final WsClient session;

    public RecoveryCallback(WsClient session, int mode) {
        this.mode = mode;
        this.session = session;
    }

    @Override
    public final void onSuccess() {
        switch (mode) {
            case 0: {
                // ADB success ends recovery without starting the beacon.
                session.adbRecovering = false;
                Log.i("Cursor/WsClient", "ADB 恢复成功，已启动 valvivik-scrcpy，不启信标");
                break;
            }
            default: {
                Log.i("Cursor/WsClient", "mDNS 修复成功，停止轮询");
                // The mDNS path only stops polling: the future is cancelled without interrupting a
                // running beat, and the field is cleared.
                Future<?> hf = session.heartbeatFuture;
                if (hf != null) {
                    hf.cancel(false);
                    session.heartbeatFuture = null;
                }
                break;
            }
        }
    }

    @Override
    public final void onFailure(String message) {
        switch (mode) {
            case 0: {
                session.adbRecovering = false;
                Log.i("Cursor/WsClient", "ADB 恢复失败: " + message + "，启动 UDP 信标（详见 " + "Cursor/AdbDiscovery、Cursor/AdbRecovery、Cursor/AdbClient 日志）");
                // ADB failure falls back to the UDP beacon; mDNS failures are ignored, so polling
                // keeps running.
                session.startBeacon();
                break;
            }
            default:
                break;
        }
    }
}
