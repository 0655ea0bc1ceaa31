package handlers;

import android.os.Handler;

import java.util.concurrent.Executor;

/**
 * Posts each task to the handler.
 */
public final class HandlerExecutor implements Executor {
  private final Handler handler;
  private final int id;

  public HandlerExecutor(Handler handler, int id) {
    this.handler = handler;
    this.id = id;
  }

  @Override
  public void execute(Runnable command) {
    handler.post(command);
  }
}
