/*
 * Stand-in for the Flutter Android embedding, the host that the plug-in plugs into: just the
 * members that the plug-in and MainActivity call. The messenger keeps the handlers by channel
 * name, so the host side can call a method and listen to an event channel as Dart would.
 */
package io.flutter.plugin.common;

public class MethodChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    messenger.methodHandlers.put(name, handler);
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  public interface Result {
    void success(Object result);

    void notImplemented();
  }
}
