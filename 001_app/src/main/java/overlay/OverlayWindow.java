package overlay;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

/**
 * 悬浮窗壳：持有 layoutParams / view / visible 和最基本的 context+windowManager。
 */
public final class OverlayWindow {
    public final Context context;
    public final WindowManager windowManager;

    public WindowManager.LayoutParams layoutParams;
    public View view;
    /**
     * Starts hidden; layoutParams and view stay null until a caller assigns them.
     */
    public boolean visible = false;

    public OverlayWindow(Context context) {
        // The application context is kept, so holding this window never pins an Activity.
        this.context = context.getApplicationContext();
        this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
    }
}
