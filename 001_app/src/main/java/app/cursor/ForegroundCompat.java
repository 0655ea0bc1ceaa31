/*
 * Starts the service in the foreground with the three-argument startForeground, reusing id 100
 * from DispatchTask's older path.
 */
package app.cursor;

import android.app.Notification;

import com.lanviza.valvivik.cursor.CursorInputMethodService;

public abstract class ForegroundCompat {
    public static void startForegroundNotification(CursorInputMethodService service, Notification notification) {
        service.startForeground(100, notification, 17);
    }
}
