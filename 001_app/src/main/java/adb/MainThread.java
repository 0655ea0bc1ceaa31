package adb;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public abstract class MainThread {
    /**
     * Posts each task to the main looper, looked up at each call.
     */
    public static final Executor executor = command -> new Handler(Looper.getMainLooper()).post(command);
}
