package discovery;

import android.content.Context;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * UDP Beacon：设备发现信标（协议 v1）
 *
 * 行为：
 * - 收到 probe 立刻单播回 announce
 */
public final class UdpBeacon {
    private static final String TAG = "Cursor/UdpBeacon";
    /** System property naming where quick announces go; runs and tests set it to 127.0.0.1. */
    public static final String BROADCAST_ADDRESS_SETTING = "valvivik.beacon.broadcast";

    public final DeviceInfo deviceInfo;
    public volatile boolean running = false;
    public DatagramSocket socket;
    public Thread listenerThread;

    public UdpBeacon(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public final boolean isRunning() {
        return running && socket != null && !socket.isClosed();
    }

    /**
     * 发送 announce
     */
    public final synchronized boolean sendAnnounce(InetAddress dst, int dstPort, String reason) {
        // Never throws: socket, JSON and send errors all yield false. It shares the instance lock
        // with sendQuickAnnounce, so sends don't interleave.
        try {
            if (socket == null || socket.isClosed()) {
                Log.w(TAG, "发送 announce 失败：socket 不可用");
                return false;
            }

            String ip = deviceInfo.getLocalIpAddress();

            JSONObject obj = new JSONObject();
            obj.put("magic", "valvivik_discovery_v1");
            obj.put("type", "announce");
            obj.put("deviceId", deviceInfo.getDeviceId());
            obj.put("deviceName", deviceInfo.getDeviceName());
            obj.put("host", ip);
            // This is the same port the IME notification shows in its WebSocket address.
            obj.put("servicePort", 19870);
            obj.put("version", getAppVersion());
            // Always false here, and the log line below reports the same fixed value.
            obj.put("scrcpyAlive", false);

            byte[] data = obj.toString().getBytes(StandardCharsets.UTF_8);
            DatagramPacket pkt = new DatagramPacket(data, data.length, dst, dstPort);
            socket.send(pkt);
            Log.i(TAG, "发送 announce 响应: IP=" + ip + ", scrcpyAlive=false, reason=" + reason + ", 目标=" + dst.getHostAddress() + ":" + dstPort);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "发送 announce 失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 快速广播 announce（仅当信标已运行时有效）
     */
    public final synchronized void sendQuickAnnounce() {
        // Skips the announce if the running flag is off or the socket is null or closed.
        if (!isRunning()) {
            Log.d(TAG, "信标未运行，跳过快速 announce");
            return;
        }
        try {
            // Sends to the broadcast address setting, by default the limited broadcast address, on
            // port 19871. The reason string appears only in the log. A literal address is parsed
            // without any DNS lookup.
            sendAnnounce(
                    InetAddress.getByName(System.getProperty(BROADCAST_ADDRESS_SETTING, "255.255.255.255")),
                    19871,
                    "device_id_changed"
            );
        } catch (Exception e) {
            Log.w(TAG, "快速 announce 失败: " + e.getMessage());
        }
    }

    public final void closeSocket() {
        if (socket != null && !socket.isClosed()) {
            socket.close();
        }
        socket = null;
    }

    /**
     * Drops packets without the v1 magic value. Only a probe gets a reply, unicast to the sender's
     * address and source port. Announces from other devices are ignored, and malformed JSON is
     * logged and dropped.
     */
    public final void handlePacket(DatagramPacket pkt) {
        try {
            String text = new String(pkt.getData(), 0, pkt.getLength(), StandardCharsets.UTF_8);
            Log.d(TAG, "收到 UDP 包: " + text + " from " + pkt.getAddress().getHostAddress());
            JSONObject obj = new JSONObject(text);
            if (!"valvivik_discovery_v1".equals(obj.optString("magic", ""))) return;
            String type = obj.optString("type", "");
            switch (type) {
                case "probe": {
                    InetAddress dst = pkt.getAddress();
                    int port = pkt.getPort();
                    sendAnnounce(dst, port, "probe_reply");
                    break;
                }
                case "announce":
                    // 保持静默
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.w(TAG, "解析 UDP 包失败: " + e.getMessage());
        }
    }

    private String getAppVersion() {
        Context ctx = deviceInfo.appContext;
        // Stays "1.0.0" if the package info lookup throws.
        String version = "1.0.0";
        try {
            version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        return version;
    }
}
