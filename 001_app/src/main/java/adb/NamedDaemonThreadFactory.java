package adb;

import java.util.concurrent.ThreadFactory;

/**
 * Makes daemon threads named after {@code id}; 1 is the session's scheduler.
 */
public final class NamedDaemonThreadFactory implements ThreadFactory {
    public final int id;

    public NamedDaemonThreadFactory(int id) {
        this.id = id;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "Cursor-" + id);
        thread.setDaemon(true);
        return thread;
    }
}
