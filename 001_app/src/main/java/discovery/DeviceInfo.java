package discovery;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.UUID;

/**
 * 设备信息提供者：获取 IP、设备名、设备唯一标识
 */
public final class DeviceInfo {
    private static final String TAG = "Cursor/DeviceInfo";

    public final Context appContext;
    public final IdentityStore store;
    public String cachedDeviceId;

    public DeviceInfo(Context context) {
        this.appContext = context.getApplicationContext();
        this.store = new IdentityStore(context);
    }

    /**
     * Skips the brand when the model already begins with it, ignoring case. For example, brand
     * "abc" with model "ABC 5" gives "ABC 5", and with model "X5" it gives "abc X5".
     */
    public static String getDeviceName() {
        String brand = Build.BRAND;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(brand.toLowerCase())) return model;
        return brand + " " + model;
    }

    public static String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) return "0.0.0.0";
            while (interfaces.hasMoreElements()) {
                NetworkInterface intf = interfaces.nextElement();
                if (intf.isLoopback() || !intf.isUp()) continue;
                Enumeration<InetAddress> addrs = intf.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (!(addr instanceof java.net.Inet4Address)) continue;
                    String ip = addr.getHostAddress();
                    if (ip == null) continue;
                    // 只接受局域网地址（192.168.x.x、10.x.x.x、172.16-31.x.x）
                    if (ip.startsWith("192.168.") || ip.startsWith("10.")
                            || (ip.startsWith("172.") && ipIs172Lan(ip))) {
                        return ip;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "获取 IP 地址失败: " + e.getMessage());
        }
        return "0.0.0.0";
    }

    private static boolean ipIs172Lan(String ip) {
        String[] parts = ip.split("\\.");
        if (parts.length < 2) return false;
        try {
            int second = Integer.parseInt(parts[1]);
            return second >= 16 && second <= 31;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Accepts a trimmed id of 8 to 128 characters that is not "unknown" in any case. Null and
     * blank values are rejected.
     */
    public static boolean isValidDeviceId(String value) {
        String normalized = value == null ? null : value.trim();
        if (normalized == null || normalized.isEmpty()) return false;
        if ("unknown".equalsIgnoreCase(normalized)) return false;
        return normalized.length() >= 8 && normalized.length() <= 128;
    }

    /**
     * Prefers ANDROID_ID. If it can't be read or fails validation, a random UUID with its dashes
     * removed (32 hex chars) is returned instead. That value differs on every call, so only
     * persisting it makes it stable.
     */
    public final String resolveAndroidId() {
        String candidate = null;
        try {
            candidate = Settings.Secure.getString(
                    appContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            candidate = candidate == null ? null : candidate.trim();
        } catch (Exception e) {
            Log.w(TAG, "获取 ANDROID_ID 失败: " + e.getMessage());
        }

        if (isValidDeviceId(candidate)) {
            Log.i(TAG, "deviceId 来源: app_android_id");
            return candidate;
        }

        String generated = java.util.UUID.randomUUID().toString().replace("-", "");
        Log.w(TAG, "deviceId 来源: uuid_fallback");
        return generated;
    }

    /**
     * Looks in the in-memory cache first, then the persisted store, then resolves a new id. The
     * method is synchronized so concurrent callers on this instance can't each generate a
     * different id.
     */
    public final synchronized String getDeviceId() {
        if (isValidDeviceId(cachedDeviceId)) return cachedDeviceId;

        String stored = store.loadStableDeviceId();
        stored = stored == null ? null : stored.trim();
        if (isValidDeviceId(stored)) {
            cachedDeviceId = stored;
            Log.i(TAG, "deviceId 来源: stable_store");
            return cachedDeviceId;
        }

        String resolved = resolveAndroidId();
        if (persistDeviceId(resolved)) {
            return cachedDeviceId;
        }

        // The id is not cached here, so the next call resolves again and may return a different
        // UUID.
        Log.w(TAG, "stable_store 写入失败，返回未持久化 deviceId");
        return resolved;
    }

    /**
     * The cache is updated only after a successful commit, so this method never caches an id the
     * store failed to write.
     */
    public final boolean persistDeviceId(String deviceId) {
        if (!isValidDeviceId(deviceId)) return false;
        boolean success = store.saveStableDeviceId(deviceId);
        if (!success) return false;
        cachedDeviceId = deviceId;
        return true;
    }
}
