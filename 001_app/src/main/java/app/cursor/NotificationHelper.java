package app.cursor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

public abstract class NotificationHelper {
    /**
     * The channel id here must equal the one in createNotificationChannel, or notifications go to
     * no channel.
     */
    public static Notification.Builder createNotificationBuilder(Context context) {
        return new Notification.Builder(context, "cursor_service");
    }

    public static NotificationChannel createNotificationChannel() {
        // Same channel id as the builder above; the display name is what users see in settings.
        return new NotificationChannel("cursor_service", "光标控制服务", NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * The started service must call startForeground soon afterwards, or the system stops it.
     */
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
