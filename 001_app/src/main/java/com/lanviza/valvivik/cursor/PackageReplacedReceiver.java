package com.lanviza.valvivik.cursor;

import app.cursor.NotificationHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * 应用替换监听器 — 监听本包被替换（升级安装）的广播，
 * 并尝试拉起 CursorInputMethodService。
 */
public class PackageReplacedReceiver extends BroadcastReceiver {
    private static final String TAG = "Cursor/Receiver";

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "收到广播: " + action);

        // Reacts only to ACTION_MY_PACKAGE_REPLACED, which is sent after this app itself is
        // updated. Every other action is only logged.
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            Log.i(TAG, "检测到应用更新完成，正在拉起光标服务...");
            try {
                Intent serviceIntent = new Intent(context, CursorInputMethodService.class);
                // API 26+ requires startForegroundService for this start. Any failure is logged so
                // onReceive never throws.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationHelper.startForegroundService(context, serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
                Log.i(TAG, "已发送启动命令给 CursorInputMethodService");
            } catch (Exception e) {
                Log.e(TAG, "尝试拉起服务: " + e.getMessage());
            }
        }
    }
}
