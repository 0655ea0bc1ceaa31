package discovery;

import android.content.Context;
import android.content.SharedPreferences;

import cursor.CursorWsClient;

/**
 * 封装稳定 deviceId 的持久化读取与同步写入。
 */
public final class IdentityStore {
    private static final String PREFS_NAME = "cursor_device_identity";
    private static final String KEY_STABLE_DEVICE_ID = "stable_device_id";

    public final Object context;

    public IdentityStore() {
        this.context = new ThreadLocal<>();
    }

    public IdentityStore(Context context) {
        this.context = context.getApplicationContext();
    }

    public IdentityStore(CursorWsClient client) {
        this.context = client;
    }

    /**
     * Returns the raw stored string, or null if nothing was ever saved. Callers trim and validate
     * it.
     */
    public final synchronized String loadStableDeviceId() {
        SharedPreferences sp = ((Context) context).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String stored = sp.getString(KEY_STABLE_DEVICE_ID, null);
        return stored;
    }

    /**
     * commit() writes synchronously and reports the result, so callers know whether the id reached
     * storage.
     */
    synchronized boolean saveStableDeviceId(String deviceId) {
        SharedPreferences sp = ((Context) context).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sp.edit().putString(KEY_STABLE_DEVICE_ID, deviceId).commit();
    }
}
