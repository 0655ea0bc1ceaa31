/*
 * Stand-in for the Flutter Android embedding, the host that the plug-in plugs into: just the
 * members that the plug-in and MainActivity call. The messenger keeps the handlers by channel
 * name, so the host side can call a method and listen to an event channel as Dart would.
 */
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
  public final String method;
  public final Object arguments;

  public MethodCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  @SuppressWarnings("unchecked")
  public <T> T argument(String key) {
    return arguments instanceof Map ? (T) ((Map<String, Object>) arguments).get(key) : null;
  }
}
