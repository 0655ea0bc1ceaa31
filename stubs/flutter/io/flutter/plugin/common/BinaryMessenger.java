/*
 * Stand-in for the Flutter Android embedding, the host that the plug-in plugs into: just the
 * members that the plug-in and MainActivity call. The messenger keeps the handlers by channel
 * name, so the host side can call a method and listen to an event channel as Dart would.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
  final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
  final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

  /** Calls a method on the channel as Dart would. */
  public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
    methodHandlers.get(channel).onMethodCall(new MethodCall(method, arguments), result);
  }

  /** Listens to the event channel as Dart would. */
  public void listen(String channel, EventChannel.EventSink events) {
    streamHandlers.get(channel).onListen(null, events);
  }
}
