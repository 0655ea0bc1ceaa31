package com.lanviza.valvivik.cursor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import cursor.WsClient;

/**
 * ContentProvider：仅通过 call 通道处理 {@code ensureReady} 请求。
 */
public class CursorProvider extends ContentProvider {
    private static final String TAG = "CursorProvider";
    public static final String METHOD_ENSURE_READY = "ensureReady";

    public static final String AUTHORITY = "com.lanviza.valvivik.cursor.provider";

    @Override
    public boolean onCreate() {
        Log.i(TAG, "Provider 已创建");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection,
                        String selection, String[] selectionArgs,
                        String sortOrder) {
        return null; // Provider 只用于 call 通道
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values,
                      String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        // Only ensureReady is handled. Any other method gets ok=false with an error string.
        // ensureReady always answers ok=true.
        if (METHOD_ENSURE_READY.equals(method)) {
            Log.i(TAG, "ensureReady 被调用");

            // 记录 ADB 就绪时间
            WsClient.adbReadyTime = System.currentTimeMillis();

            // 停止信标
            WsClient client = WsClient.instance;
            if (client != null) {
                client.stopBeacon();
            }
            Log.i("Cursor/WsClient", "ensureReady 被调用，信标已停止 + 触发抑制 60s");

            // Reads the static reference set in the service's onCreate and cleared at the start of
            // its onDestroy.
            boolean serviceReady = CursorInputMethodService.instance != null;

            result.putBoolean("ok", true);
            result.putBoolean("serviceReady", serviceReady);

            Log.i(TAG, "返回 serviceReady=" + serviceReady);
        } else {
            Log.w(TAG, "未知方法: " + method);
            result.putBoolean("ok", false);
            result.putString("error", "Unknown method: " + method);
        }
        return result;
    }
}
