/*
 * Stand-in for the Flutter Android embedding, the host that the plug-in plugs into: just the
 * members that the plug-in and MainActivity call. The messenger keeps the handlers by channel
 * name, so the host side can call a method and listen to an event channel as Dart would.
 */
package io.flutter.plugin.common;

public class EventChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public EventChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setStreamHandler(StreamHandler handler) {
    messenger.streamHandlers.put(name, handler);
  }

  public interface StreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
  }

  public interface EventSink {
    void success(Object event);
  }
}
