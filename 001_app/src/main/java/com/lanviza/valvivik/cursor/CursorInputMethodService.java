package com.lanviza.valvivik.cursor;

import app.cursor.EditAction;
import app.cursor.ForegroundCompat;
import app.cursor.NotificationHelper;
import app.cursor.RestoreImeClickListener;

import adb.NamedDaemonThreadFactory;

import discovery.DeviceInfo;

import cursor.CursorWsClient;
import cursor.WsClient;

import overlay.OverlayWindow;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 光标输入法服务（InputMethodService）
 * <p>
 * 显示提示界面，并通过 WebSocket 客户端与 App 同步输入状态。
 */
public class CursorInputMethodService extends InputMethodService {
    private static final String TAG = "Cursor/Ime";

    // 静态实例引用
    public static CursorInputMethodService instance;

    public Handler mainHandler;
    public PowerManager.WakeLock wakeLock;

    public DeviceInfo deviceInfo;
    public WsClient wsClient;
    public OverlayWindow overlay;

    /**
     * 键盘状态同步：WS 连接状态和主端输入信息
     */
    public boolean syncConnected = false;
    public EditorInfo editorInfo;

    // 键盘是否被手动隐藏
    public boolean inputHidden = false;

    public volatile boolean landscapeForced = false;

    // 提示界面根布局（用于动态更新文字）
    public LinearLayout rootLayout;

    @Override
    public final void onCreate() {
        super.onCreate();

        // Published as early as possible so CursorProvider can report serviceReady while the rest
        // of setup runs.
        instance = this;
        mainHandler = new Handler(Looper.getMainLooper());

        Log.i(TAG, "=== onCreate 开始 ===");

        deviceInfo = new DeviceInfo(this);

        // 创建通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel must exist before the foreground notification below, because on API 26+
            // a notification posted to a missing channel is not shown.
            android.app.NotificationChannel channel = NotificationHelper.createNotificationChannel();
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.createNotificationChannel(channel);
            }
        }

        // 提升为前台服务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // API 34+ goes through ForegroundCompat. Older versions call startForeground with
            // notification id 100 directly.
            ForegroundCompat.startForegroundNotification(this, buildNotification());
        } else {
            startForeground(100, buildNotification());
        }

        // 获取 WakeLock
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ValvivikCursor:WakeLock");
                // Not reference-counted, so the single release in onDestroy frees it. It is
                // acquired with no timeout and held until then.
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        } catch (Throwable t) {
            Log.w(TAG, "获取锁失败: " + t.getMessage());
        }

        // 启动 WebSocket 客户端
        try {
            // wsClient is assigned before start(), so it stays set even if start() throws, and
            // onDestroy still tears it down.
            WsClient client = new WsClient(this);
            wsClient = client;
            client.closed = false;
            // The single scheduler thread is a daemon, so it doesn't keep the JVM alive by itself.
            client.scheduler = Executors.newSingleThreadScheduledExecutor(new NamedDaemonThreadFactory(1));
            client.start();
            Log.i(TAG, "WebSocket Client 已启动，目标: ws://127.0.0.1:19870");
        } catch (Exception e) {
            Log.e(TAG, "启动 WebSocket Client 失败: " + e.getMessage());
        }

        overlay = new OverlayWindow(this);

        Log.i(TAG, "=== onCreate 完成 ===");
    }



    // =====================================================================
    // 通知与工具方法
    // =====================================================================

    public final Notification buildNotification() {
        String ip = deviceInfo != null ? DeviceInfo.getLocalIpAddress() : "0.0.0.0";
        String address = "ws://" + ip + ":19870";
        String statusText = syncConnected ? "已连接" : "已断开";
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = NotificationHelper.createNotificationBuilder(this);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setContentTitle(address)
                .setContentText(statusText)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setOngoing(true);
        return builder.build();
    }

    /** dp 转 px */
    public final int dpToPx(int dp) {
        return (int) android.util.TypedValue.applyDimension(
                android.util.TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    public final void onDestroy() {
        // Cleared first so CursorProvider reports serviceReady=false as soon as teardown starts.
        instance = null;

        // 释放 WakeLock
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Throwable e) {
        }

        // 停止 WebSocket Client
        if (wsClient != null) {
            wsClient.closed = true;
            // Unregistering the static instance stops CursorProvider from reaching this client.
            WsClient.instance = null;
            wsClient.stopBeacon();
            if (wsClient.scheduler != null) {
                wsClient.scheduler.shutdownNow();
                wsClient.scheduler = null;
            }
            if (wsClient.socket != null) {
                try {
                    CursorWsClient socket = wsClient.socket;
                    if (socket.connectThread != null) {
                        // Code 1000 is a normal WebSocket closure. It is attempted only when a
                        // connect thread exists, and any failure is ignored because the reference
                        // is dropped either way.
                        socket.engine.close(1000, "", false);
                    }
                } catch (Exception e) {
                }
                wsClient.socket = null;
            }
            wsClient = null;
            Log.i(TAG, "WebSocket Client 已停止");
        }

        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    // =====================================================================
    // InputMethodService 核心方法
    // =====================================================================

    @Override
    public final boolean onEvaluateFullscreenMode() {
        // 永不以全屏形态承载输入法
        return false;
    }

    @Override
    public final boolean onEvaluateInputViewShown() {
        // Reflects a manual hide. The flag is reset in onStartInputView.
        return !inputHidden;
    }

    @Override
    public final void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        this.editorInfo = attribute;
        Log.i(TAG, "onStartInput: inputType=" + attribute.inputType
                + ", hint=" + attribute.hintText
                + ", restarting=" + restarting);
    }

    @Override
    public final void onStartInputView(EditorInfo info, boolean restarting) {
        super.onStartInputView(info, restarting);

        // 复位隐藏状态
        inputHidden = false;
        
        // 恢复提示界面显示
        if (rootLayout != null) {
            rootLayout.setVisibility(View.VISIBLE);
        }

        Log.i(TAG, "onStartInputView: inputType=" + info.inputType
                + ", restarting=" + restarting);

        updateHintText();

        // 通过 WebSocket 发送 imeStart 消息
        if (wsClient != null) {
            // If building the full JSON fails, this minimal imeStart message is sent instead. Text
            // and selection are always sent empty and zero.
            String text = "{\"type\":\"imeStart\"}";
            try {
                JSONObject msg = new JSONObject();
                msg.put("type", "imeStart");
                msg.put("inputType", info.inputType);
                msg.put("hint", info.hintText != null ? info.hintText.toString() : "");
                msg.put("imeOptions", info.imeOptions);
                msg.put("text", "");
                msg.put("selectionStart", 0);
                msg.put("selectionEnd", 0);
                text = msg.toString();
            } catch (org.json.JSONException e) {
            }
            wsClient.send(text);
            Log.i(TAG, "发送 imeStart");
        }
    }

    @Override
    public final void onComputeInsets(Insets outInsets) {
        super.onComputeInsets(outInsets);
        // Content and visible insets start at the decor height, minus 200dp while the hint is
        // shown. For example, a 2000px decor at density 2.75 gives 2000 − 550 = 1450. When hidden,
        // the inset is the full height, so the app content is not pushed up.
        int screenHeight = getWindow().getWindow().getDecorView().getHeight();

        // 显示状态：内容区上移 200dp，为提示界面留出位置
        if (!inputHidden) {
            // 200dp must match the input view height set in onCreateInputView.
            screenHeight -= dpToPx(200);
        }
        outInsets.contentTopInsets = screenHeight;
        outInsets.visibleTopInsets = screenHeight;
        outInsets.touchableInsets = Insets.TOUCHABLE_INSETS_FRAME;
    }

    @Override
    public final View onCreateInputView() {
        // For example, at density 3.0 this is 600px.
        int heightPx = dpToPx(200);
        Log.d(TAG, "onCreateInputView: 创建提示 UI, 高度=" + heightPx + "px");
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Leaves a 32dp margin on each side. For example, a 1080px-wide screen at density 3.0
        // gives 1080 − 192 = 888px minimum width.
        int popupWidth = screenWidth - dpToPx(64);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dpToPx(32), dpToPx(24), dpToPx(32), dpToPx(24));
        root.setMinimumWidth(popupWidth);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, heightPx));

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.argb(220, 40, 40, 40));
        bg.setCornerRadius(dpToPx(24));
        root.setBackground(bg);

        // 提示文字（根据连接状态动态变化）
        TextView hintText = new TextView(this);
        // updateHintText finds this view by its tag. Both places must use the same two strings.
        hintText.setTag("hint_text");
        hintText.setText(syncConnected
                ? "⌨️ 手机端同步输入中..."
                : "📱 请打开土拨鼠遥控 App 的键盘输入");
        hintText.setTextColor(Color.WHITE);
        hintText.setTextSize(15);
        hintText.setGravity(Gravity.CENTER);
        root.addView(hintText);

        // 「还原输入法」按钮
        Button restoreBtn = new Button(this);
        restoreBtn.setText("还原输入法");
        restoreBtn.setTextColor(Color.WHITE);
        restoreBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        restoreBtn.setAllCaps(false);
        // 半透明灰色背景，与整体风格一致
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(Color.argb(180, 80, 80, 80));
        btnBg.setCornerRadius(dpToPx(16));
        restoreBtn.setBackground(btnBg);
        restoreBtn.setPadding(dpToPx(32), dpToPx(8), dpToPx(32), dpToPx(8));
        restoreBtn.setOnClickListener(new RestoreImeClickListener(this));
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        btnLp.topMargin = dpToPx(16);
        root.addView(restoreBtn, btnLp);

        // Kept so onStartInputView and updateHintText can reach the view. It stays null until the
        // input view is first created.
        rootLayout = root;
        return root;
    }

    @Override
    public final void onFinishInputView(boolean finishingInput) {
        super.onFinishInputView(finishingInput);
        Log.i(TAG, "onFinishInputView: finishingInput=" + finishingInput);
    }

    @Override
    public final void onFinishInput() {
        super.onFinishInput();
        Log.i(TAG, "onFinishInput");
        editorInfo = null;
    }



    /** 根据连接状态动态更新提示文字 */
    public final void updateHintText() {
        // Does nothing before the input view exists.
        if (rootLayout == null) return;
        View hintView = rootLayout.findViewWithTag("hint_text");
        if (hintView instanceof TextView) {
            ((TextView) hintView).setText(syncConnected
                    ? "⌨️ 手机端同步输入中..."
                    : "📱 请打开土拨鼠遥控 App 的键盘输入");
        }
    }



    /**
     * 弹出系统输入法选择器，让用户选择其他输入法
     */
    public final void showInputMethodPicker() {
        try {
            // Hides this keyboard before opening the picker.
            requestHideSelf(0);
            android.view.inputmethod.InputMethodManager imm =
                    (android.view.inputmethod.InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showInputMethodPicker();
                Log.i(TAG, "已弹出系统输入法选择器");
            }
        } catch (Exception e) {
            Log.e(TAG, "弹出输入法选择器失败: " + e.getMessage());
        }
    }

    /**
     * Runs the action only when an input connection exists. Exceptions from the action are logged
     * and not rethrown.
     */
    public final void runOnInputConnection(String label, EditAction action) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) {
            Log.w(TAG, label + ": InputConnection 为空");
            return;
        }
        try {
            action.apply(ic);
            Log.d(TAG, label);
        } catch (Exception e) {
            Log.e(TAG, label + " 失败: " + e.getMessage());
        }
    }

}
