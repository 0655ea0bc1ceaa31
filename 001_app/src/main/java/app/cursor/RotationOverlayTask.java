/*
 * Records on the service whether landscape is forced, then shows or removes a 1×1 transparent
 * overlay window whose requested orientation is landscape. Both branches work on the service's
 * OverlayWindow. They keep its visible flag and view in step with what has actually been added to
 * the WindowManager, so repeated calls are no-ops. If the service has no overlay, only the flag
 * changes.
 */
package app.cursor;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.lanviza.valvivik.cursor.CursorInputMethodService;

import overlay.OverlayWindow;

public final class RotationOverlayTask implements Runnable {
    public final CursorInputMethodService service;
    public final boolean landscape;

    public RotationOverlayTask(CursorInputMethodService service, boolean landscape) {
        this.service = service;
        this.landscape = landscape;
    }

    @Override
    public final void run() {
        // The flag is written before the null check, so it updates even when no overlay exists.
        service.landscapeForced = this.landscape;
        if (service.overlay != null) {
            if (this.landscape) {
                OverlayWindow overlay = service.overlay;
                // Without a WindowManager the view cannot be added.
                if (overlay.windowManager == null) {
                    Log.e("Cursor/RotationOverlay", "WindowManager 为空，无法显示 overlay");
                    return;
                }
                // Skipping when the overlay is already visible avoids adding a second view and
                // losing the reference to the first one.
                if (overlay.visible) {
                    Log.d("Cursor/RotationOverlay", "overlay 已显示，跳过");
                    return;
                }
                // TYPE_APPLICATION_OVERLAY replaces TYPE_PHONE for app overlays from API 26 on.
                int windowType = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
                // The 1×1 size and the not-focusable, not-touchable flags let input reach the
                // windows beneath, while the window itself still carries the orientation request.
                overlay.layoutParams = new WindowManager.LayoutParams(
                        1, 1, windowType,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSLUCENT);
                overlay.layoutParams.gravity = Gravity.TOP | Gravity.START;
                overlay.layoutParams.x = 0;
                overlay.layoutParams.y = 0;
                // This requested orientation is what pushes the display into landscape while the
                // window is attached.
                overlay.layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                overlay.view = new View(overlay.context);
                overlay.view.setBackgroundColor(Color.TRANSPARENT);
                try {
                    overlay.windowManager.addView(overlay.view, overlay.layoutParams);
                    // visible becomes true only after addView succeeds, so a failed add leaves the
                    // state unchanged and a later call can retry.
                    overlay.visible = true;
                    Log.i("Cursor/RotationOverlay", "强制横屏 overlay 已显示");
                } catch (Exception e) {
                    Log.e("Cursor/RotationOverlay", "添加 overlay 失败: " + e.getMessage(), e);
                }
                return;
            }
            OverlayWindow overlay = service.overlay;
            // Removal is only attempted when a view was actually added and the WindowManager is
            // available.
            if (!overlay.visible || overlay.view == null || overlay.windowManager == null) {
                return;
            }
            try {
                overlay.windowManager.removeView(overlay.view);
                // Clearing view together with visible lets the next landscape call build a fresh
                // view.
                overlay.visible = false;
                overlay.view = null;
                Log.i("Cursor/RotationOverlay", "强制横屏 overlay 已移除");
            } catch (Exception e2) {
                Log.e("Cursor/RotationOverlay", "移除 overlay 失败: " + e2.getMessage());
            }
        }
    }
}
