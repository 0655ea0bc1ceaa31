/*
 * Lets a Flutter app drive Android's Bluetooth HID Device profile, so this device can send
 * keyboard, consumer-control and mouse reports to a paired host. Dart calls arrive in onMethodCall
 * and go to the discovery, pairing, connection and report-sending methods, and each state change
 * goes back to Dart as a map snapshot built by emitCurrentState. Connecting is a chain: connect
 * requests the profile proxy, profileListener registers the HID app,
 * hidCallback.onAppStatusChanged calls connectInternal, and onConnectionStateChanged records the
 * device that sendReport writes to. The listeners, the broadcast receiver and two delayed
 * runnables on mainHandler all read and write the same status, pending-address and registration
 * fields.
 */
package com.lanviza.valvivik;

import handlers.HandlerExecutor;

import receivers.ReceiverCompat;

import intents.IntentExtras;

import executors.MainExecutors;

import com.bumptech.glide.PermissionCompat;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHidDevice;
import android.bluetooth.BluetoothHidDeviceAppSdpSettings;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Instances come only from register, because the constructor is private.
 */
public final class BluetoothHidRemotePlugin implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
  private static final String METHOD_CHANNEL = "com.lanviza.valvivik/bluetooth_hid_remote";
  private static final String EVENT_CHANNEL = "com.lanviza.valvivik/bluetooth_hid_remote/events";
  private static final String TAG = "BluetoothHidRemote";

  /**
   * Request code passed with the permission request; onRequestPermissionsResult ignores any other
   * code, so the host activity must forward its results here.
   */
  private static final int REQUEST_BLUETOOTH_PERMISSIONS = 4101;
  /**
   * The report IDs are also written into HID_DESCRIPTOR, and sendReport tags each payload with one
   * of them, so a change here must match the descriptor or the host will misread the reports.
   */
  private static final byte KEYBOARD_REPORT_ID = 0x01;
  private static final byte REMOTE_REPORT_ID = 0x02;
  private static final byte MOUSE_REPORT_ID = 0x03;

  // Report descriptor: consumer control (report 2), keyboard (report 1), mouse (report 3).
  private static final byte[] HID_DESCRIPTOR = new byte[] {
      (byte) 0x05, (byte) 0x0C, (byte) 0x09, (byte) 0x01, (byte) 0xA1, (byte) 0x01, (byte) 0x85, (byte) REMOTE_REPORT_ID,
      (byte) 0x19, (byte) 0x00, (byte) 0x2A, (byte) 0xFF, (byte) 0x03, (byte) 0x75, (byte) 0x10, (byte) 0x95,
      (byte) 0x01, (byte) 0x15, (byte) 0x00, (byte) 0x26, (byte) 0xFF, (byte) 0x03, (byte) 0x81, (byte) 0x00,
      (byte) 0xC0,
      (byte) 0x05, (byte) 0x01, (byte) 0x09, (byte) 0x06, (byte) 0xA1, (byte) 0x01, (byte) 0x85, (byte) KEYBOARD_REPORT_ID,
      (byte) 0x05, (byte) 0x07, (byte) 0x19, (byte) 0xE0, (byte) 0x29, (byte) 0xE7, (byte) 0x15, (byte) 0x00,
      (byte) 0x25, (byte) 0x01, (byte) 0x75, (byte) 0x01, (byte) 0x95, (byte) 0x08, (byte) 0x81, (byte) 0x02,
      (byte) 0x75, (byte) 0x08, (byte) 0x95, (byte) 0x01, (byte) 0x15, (byte) 0x00, (byte) 0x26, (byte) 0xFF,
      (byte) 0x00, (byte) 0x05, (byte) 0x07, (byte) 0x19, (byte) 0x00, (byte) 0x29, (byte) 0xFF,
      (byte) 0x81, (byte) 0x00,
      (byte) 0xC0,
      (byte) 0x05, (byte) 0x01, (byte) 0x09, (byte) 0x02, (byte) 0xA1, (byte) 0x01, (byte) 0x85, (byte) MOUSE_REPORT_ID,
      (byte) 0x09, (byte) 0x01, (byte) 0xA1, (byte) 0x00, (byte) 0x05, (byte) 0x09, (byte) 0x19, (byte) 0x01,
      (byte) 0x29, (byte) 0x03, (byte) 0x15, (byte) 0x00, (byte) 0x25, (byte) 0x01, (byte) 0x75, (byte) 0x01,
      (byte) 0x95, (byte) 0x03, (byte) 0x81, (byte) 0x02, (byte) 0x75, (byte) 0x05, (byte) 0x95, (byte) 0x01,
      (byte) 0x81, (byte) 0x01, (byte) 0x05, (byte) 0x01, (byte) 0x09, (byte) 0x30, (byte) 0x09, (byte) 0x31,
      (byte) 0x09, (byte) 0x38, (byte) 0x15, (byte) 0x81, (byte) 0x25, (byte) 0x7F, (byte) 0x75, (byte) 0x08,
      (byte) 0x95, (byte) 0x03, (byte) 0x81, (byte) 0x06, (byte) 0xC0,
      (byte) 0xC0
  };

  /**
   * Application context, used for the profile proxy and the broadcast receiver; the activity is
   * kept separately for permission checks and for starting system screens.
   */
  private final Context context;
  private final Activity activity;
  /**
   * Posts event snapshots and the retry and timeout runnables on the main thread.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Stays null when no BluetoothManager is available, and most methods check for that before use.
   */
  private BluetoothAdapter adapter;
  /**
   * Set only by profileListener.onServiceConnected, and cleared on service disconnect, release and
   * resetLocalHidSession.
   */
  private BluetoothHidDevice hidDevice;
  /**
   * Null while Dart has no listener; emitCurrentState then sends nothing.
   */
  private EventChannel.EventSink eventSink;
  private boolean receiverRegistered = false;

  private boolean discovering = false;
  private boolean appRegistered = false;
  /**
   * Reset on profile connect, on successful registration and on each connect call, and capped at 3
   * by scheduleRegisterRetry.
   */
  private int registerRetryCount = 0;
  /**
   * Plain string sent to Dart; the code uses "idle", "registering", "connecting", "connected",
   * "disconnecting", "pairing", "error" and "unsupported".
   */
  private String currentStatus = "idle";
  private String currentMessage = null;
  /**
   * Upper-cased address waiting for a connection; while it is non-null, the registration callbacks
   * go on to connect it. pairDevice and connect set it, and only disconnect clears it.
   */
  private String pendingConnectAddress = null;
  /**
   * Set by pairDevice while bonding runs; cleared when the device is already bonded, or when a
   * bond broadcast for this address reports bonded or none.
   */
  private String pendingBondAddress = null;
  /**
   * connectedDevice is where reports go; pendingDevice is shown in the event state when no device
   * is connected.
   */
  private BluetoothDevice connectedDevice;
  private BluetoothDevice pendingDevice;
  /**
   * Keyed by upper-case address. LinkedHashMap keeps first-seen order, so a device seen again gets
   * a fresh value but keeps its place.
   */
  private final Map<String, Map<String, Object>> discoveredDevices = new LinkedHashMap<>();

  /**
   * Runs 250 ms after being scheduled, so it checks the conditions again: the app may have
   * registered meanwhile, or disconnect may have cleared the pending address.
   */
  private final Runnable registerRetryRunnable = new Runnable() {
    @Override
    public void run() {
      if (hidDevice == null || appRegistered || pendingConnectAddress == null) {
        return;
      }
      Log.i(TAG, "registerRetryRunnable 执行: retryCount=" + registerRetryCount);
      registerApp();
    }
  };

  /**
   * Posted 8000 ms after hidDevice.connect accepts a request. It acts only if the status is still
   * "connecting", so any callback that moved the status makes it do nothing.
   */
  private final Runnable connectTimeoutRunnable = new Runnable() {
    @Override
    public void run() {
      if (!"connecting".equals(currentStatus)) {
        return;
      }
      currentStatus = "error";
      currentMessage = "HID 连接超时，请打开系统蓝牙设置，断开当前设备后重试；如仍失败，请取消配对后重新配对";
      emitCurrentState();
    }
  };

  /**
   * getProfileProxy delivers the HID proxy here asynchronously, and registration starts at once
   * with a fresh retry budget.
   */
  private final BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
      if (profile != BluetoothProfile.HID_DEVICE) {
        return;
      }
      Log.i(TAG, "profileListener.onServiceConnected(): profile=" + profile + ", proxy=" + proxy);
      hidDevice = (BluetoothHidDevice) proxy;
      registerRetryCount = 0;
      currentStatus = "registering";
      currentMessage = null;
      emitCurrentState();
      registerApp();
    }

    @Override
    public void onServiceDisconnected(int profile) {
      if (profile != BluetoothProfile.HID_DEVICE) {
        return;
      }
      Log.i(TAG, "profileListener.onServiceDisconnected(): profile=" + profile);
      // Clearing the proxy and the registration flag makes the next connect go through
      // ensureHidProfile again.
      hidDevice = null;
      appRegistered = false;
      mainHandler.removeCallbacks(registerRetryRunnable);
      currentStatus = "idle";
      emitCurrentState();
    }
  };

  /**
   * Callbacks arrive on the executor passed to registerHidApp in registerApp.
   */
  private final BluetoothHidDevice.Callback hidCallback = new BluetoothHidDevice.Callback() {
    @Override
    public void onAppStatusChanged(BluetoothDevice pluggedDevice, boolean registered) {
      Log.i(
          TAG,
          "hidCallback.onAppStatusChanged(): registered=" + registered +
              ", pluggedDevice=" + (pluggedDevice == null ? "null" : pluggedDevice.getAddress()) +
              ", pendingConnectAddress=" + pendingConnectAddress);
      // A false registration schedules a retry, and scheduleRegisterRetry only acts while a
      // connect is pending.
      appRegistered = registered;
      if (!registered) {
        scheduleRegisterRetry("onAppStatusChanged registered=false");
        return;
      }
      registerRetryCount = 0;
      mainHandler.removeCallbacks(registerRetryRunnable);
      // With a pending address (for example, one set by connect before the proxy existed), the
      // status becomes "connecting" and connectInternal runs; without one, the app is just
      // registered and idle.
      currentStatus = pendingConnectAddress != null ? "connecting" : "idle";
      currentMessage = null;
      // Cancels any old timeout before connectInternal arms a new one.
      mainHandler.removeCallbacks(connectTimeoutRunnable);
      emitCurrentState();
      if (pendingConnectAddress != null) {
        Log.i(TAG, "hidCallback.onAppStatusChanged() -> connectInternal(" + pendingConnectAddress + ")");
        connectInternal(pendingConnectAddress);
      }
    }

    @Override
    public void onConnectionStateChanged(BluetoothDevice device, int state) {
      Log.i(
          TAG,
          "hidCallback.onConnectionStateChanged(): device=" +
              (device == null ? "null" : device.getAddress()) + ", state=" + state);
      // Takes the callback's device for every state, so from the connecting state onward reports
      // are aimed at it; only the DISCONNECTED case clears it.
      connectedDevice = device;
      switch (state) {
        case BluetoothProfile.STATE_CONNECTED:
          currentStatus = "connected";
          currentMessage = null;
          pendingDevice = device;
          mainHandler.removeCallbacks(connectTimeoutRunnable);
          break;
        // The connect timeout keeps running here, so a connection that stays in this state still
        // ends in the timeout error.
        case BluetoothProfile.STATE_CONNECTING:
          currentStatus = "connecting";
          currentMessage = null;
          pendingDevice = device;
          break;
        case BluetoothProfile.STATE_DISCONNECTING:
          currentStatus = "disconnecting";
          currentMessage = null;
          mainHandler.removeCallbacks(connectTimeoutRunnable);
          break;
        case BluetoothProfile.STATE_DISCONNECTED:
          connectedDevice = null;
          pendingDevice = null;
          currentStatus = "idle";
          currentMessage = null;
          mainHandler.removeCallbacks(connectTimeoutRunnable);
          break;
        default:
          currentStatus = "idle";
          currentMessage = null;
          mainHandler.removeCallbacks(connectTimeoutRunnable);
          break;
      }
      emitCurrentState();
    }
  };

  /**
   * Registered in the constructor; it keeps the discovering flag, the discovered-device list and
   * the pairing flow up to date from system broadcasts.
   */
  private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (action == null) {
        return;
      }
      switch (action) {
        case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
          discovering = true;
          emitCurrentState();
          break;
        case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
          discovering = false;
          emitCurrentState();
          break;
        case BluetoothDevice.ACTION_FOUND:
          handleDeviceFound(intent);
          break;
        case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
          handleBondStateChanged(intent);
          break;
        default:
          break;
      }
    }
  };

  /**
   * Both channels use the same instance. The caller keeps the returned plugin to forward
   * permission results and to call release.
   */
  public static BluetoothHidRemotePlugin register(FlutterEngine flutterEngine, Activity activity) {
    BluetoothHidRemotePlugin plugin =
        new BluetoothHidRemotePlugin(activity.getApplicationContext(), activity);
    new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), METHOD_CHANNEL)
        .setMethodCallHandler(plugin);
    new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), EVENT_CHANNEL)
        .setStreamHandler(plugin);
    return plugin;
  }

  /**
   * The receiver is registered at once, so discovery and bond broadcasts are tracked even before
   * Dart starts listening.
   */
  private BluetoothHidRemotePlugin(Context context, Activity activity) {
    this.context = context.getApplicationContext();
    this.activity = activity;
    final BluetoothManager bluetoothManager = activity.getSystemService(BluetoothManager.class);
    if (bluetoothManager != null) {
      this.adapter = bluetoothManager.getAdapter();
    }
    registerBluetoothReceiver();
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    switch (call.method) {
      case "initialize":
        emitCurrentState();
        result.success(true);
        break;
      case "isSupported":
        result.success(isSupported());
        break;
      case "requestPermissions":
        result.success(requestPermissions());
        break;
      case "isBluetoothEnabled":
        result.success(isBluetoothEnabled());
        break;
      case "requestDiscoverable":
        requestDiscoverable();
        result.success(true);
        break;
      case "startDiscovery":
        result.success(startDiscovery());
        break;
      case "stopDiscovery":
        result.success(stopDiscovery());
        break;
      case "getBondedDevices":
        result.success(getBondedDevices());
        break;
      case "getDiscoveredDevices":
        result.success(getDiscoveredDevices());
        break;
      case "getLocalAdapterName":
        result.success(getLocalAdapterName());
        break;
      case "openBluetoothSettings":
        openBluetoothSettings();
        result.success(true);
        break;
      case "pairDevice":
        result.success(pairDevice((String) call.argument("address")));
        break;
      case "connect":
        result.success(connect((String) call.argument("address")));
        break;
      case "disconnect":
        result.success(disconnect());
        break;
      case "sendNamedKey":
        final String key = (String) call.argument("key");
        // Expected to be strings such as "shift", "ctrl", "alt" or "meta"; a missing list becomes
        // empty, so the key is sent with no modifiers.
        final List<String> modifiers = (List<String>) call.argument("modifiers");
        result.success(sendNamedKey(key, modifiers == null ? new ArrayList<>() : modifiers));
        break;
      case "sendTextAscii":
        result.success(sendTextAscii((String) call.argument("text")));
        break;
      case "sendMouse":
        // Read as Number so both Dart ints and doubles are accepted; intValue truncates, so dx 3.7
        // becomes 3, and a missing value becomes 0.
        final Number buttons = (Number) call.argument("buttons");
        final Number dx = (Number) call.argument("dx");
        final Number dy = (Number) call.argument("dy");
        final Number wheel = (Number) call.argument("wheel");
        result.success(
            sendMouse(
                buttons == null ? 0 : buttons.intValue(),
                dx == null ? 0 : dx.intValue(),
                dy == null ? 0 : dy.intValue(),
                wheel == null ? 0 : wheel.intValue()));
        break;
      default:
        result.notImplemented();
        break;
    }
  }

  @Override
  public void onListen(Object arguments, EventChannel.EventSink events) {
    // Sends a snapshot at once, so a new listener does not wait for the next change.
    eventSink = events;
    emitCurrentState();
  }

  @Override
  public void onCancel(Object arguments) {
    eventSink = null;
  }

  /**
   * Discovery is stopped and the device disconnected while the proxy is still held; then the proxy
   * is closed and the receiver removed. The final emit reaches Dart only if a sink is still
   * attached.
   */
  public void release() {
    stopDiscovery();
    disconnect();
    if (adapter != null && hidDevice != null) {
      adapter.closeProfileProxy(BluetoothProfile.HID_DEVICE, hidDevice);
    }
    unregisterBluetoothReceiver();
    hidDevice = null;
    appRegistered = false;
    connectedDevice = null;
    currentStatus = "idle";
    emitCurrentState();
  }

  /**
   * Returns true when the code is this plugin's, so the caller knows the result was handled. Any
   * denied entry sets the denial message; an empty grantResults array counts as all granted.
   */
  public boolean onRequestPermissionsResult(int requestCode, int[] grantResults) {
    if (requestCode != REQUEST_BLUETOOTH_PERMISSIONS) {
      return false;
    }
    boolean allGranted = true;
    for (int result : grantResults) {
      if (result != PackageManager.PERMISSION_GRANTED) {
        allGranted = false;
        break;
      }
    }
    currentMessage = allGranted ? null : "蓝牙权限被拒绝";
    emitCurrentState();
    return true;
  }

  /**
   * BluetoothHidDevice exists only from API 28, so older systems report unsupported whatever the
   * adapter.
   */
  private boolean isSupported() {
    return Build.VERSION.SDK_INT >= 28 && adapter != null;
  }

  private boolean isBluetoothEnabled() {
    return adapter != null && adapter.isEnabled();
  }

  /**
   * Returns true only when permissions are already held. When the system dialog is shown it
   * returns false, and the outcome arrives through onRequestPermissionsResult. Android 12 and
   * later ask for connect and scan, older versions for fine location.
   */
  private boolean requestPermissions() {
    if (!isSupported()) {
      currentStatus = "unsupported";
      currentMessage = "当前设备不支持蓝牙 HID Device";
      emitCurrentState();
      return false;
    }
    if (hasBluetoothPermissions()) {
      emitCurrentState();
      return true;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      PermissionCompat.requestPermissions(
          activity,
          new String[] {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
          REQUEST_BLUETOOTH_PERMISSIONS);
    } else {
      PermissionCompat.requestPermissions(
          activity,
          new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
          REQUEST_BLUETOOTH_PERMISSIONS);
    }
    return false;
  }

  private boolean hasBluetoothPermissions() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      return PermissionCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT)
              == PackageManager.PERMISSION_GRANTED
          && PermissionCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN)
              == PackageManager.PERMISSION_GRANTED;
    }
    return PermissionCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * If Bluetooth is off, the settings screen opens instead; otherwise the system is asked for a
   * 300-second discoverable window.
   */
  private void requestDiscoverable() {
    if (!isBluetoothEnabled()) {
      openBluetoothSettings();
      return;
    }
    final Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
    intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
    activity.startActivity(intent);
  }

  /**
   * Checks run in order: support, then permissions, then adapter state, each setting its own
   * status and message. Any running scan is cancelled and the list cleared, so each scan starts
   * empty. On success only the message changes, not currentStatus.
   */
  private boolean startDiscovery() {
    if (!isSupported()) {
      currentStatus = "unsupported";
      currentMessage = "当前设备不支持蓝牙 HID Device";
      emitCurrentState();
      return false;
    }
    if (!hasBluetoothPermissions()) {
      currentStatus = "error";
      currentMessage = "缺少蓝牙权限";
      emitCurrentState();
      return false;
    }
    if (!isBluetoothEnabled() || adapter == null) {
      currentStatus = "error";
      currentMessage = "蓝牙未开启";
      emitCurrentState();
      return false;
    }
    try {
      if (adapter.isDiscovering()) {
        adapter.cancelDiscovery();
      }
      discoveredDevices.clear();
      discovering = adapter.startDiscovery();
      currentMessage = discovering ? null : "启动蓝牙扫描失败";
      emitCurrentState();
      return discovering;
    } catch (Throwable throwable) {
      Log.e(TAG, "startDiscovery 失败", throwable);
      discovering = false;
      currentStatus = "error";
      currentMessage = "蓝牙扫描异常";
      emitCurrentState();
      return false;
    }
  }

  /**
   * Returns true when nothing was running. Without an adapter or permissions it only clears the
   * local flag and returns false without emitting.
   */
  private boolean stopDiscovery() {
    if (adapter == null || !hasBluetoothPermissions()) {
      discovering = false;
      return false;
    }
    try {
      if (!adapter.isDiscovering() && !discovering) {
        return true;
      }
      if (adapter.isDiscovering()) {
        adapter.cancelDiscovery();
      }
      discovering = false;
      emitCurrentState();
      return true;
    } catch (Throwable throwable) {
      Log.e(TAG, "stopDiscovery 失败", throwable);
      discovering = false;
      emitCurrentState();
      return false;
    }
  }

  /**
   * Builds a fresh list on every call; a null name becomes "" and bondState is the raw platform
   * integer.
   */
  private List<Map<String, Object>> getBondedDevices() {
    final List<Map<String, Object>> devices = new ArrayList<>();
    if (adapter == null || !hasBluetoothPermissions()) {
      return devices;
    }
    for (BluetoothDevice device : adapter.getBondedDevices()) {
      final HashMap<String, Object> item = new HashMap<>();
      item.put("name", device.getName() == null ? "" : device.getName());
      item.put("address", device.getAddress());
      item.put("bondState", device.getBondState());
      devices.add(item);
    }
    return devices;
  }

  /**
   * Returns a copy, so Dart gets a snapshot that later discoveries do not change.
   */
  private List<Map<String, Object>> getDiscoveredDevices() {
    return new ArrayList<>(discoveredDevices.values());
  }

  private String getLocalAdapterName() {
    if (adapter == null) {
      return "";
    }
    // Before Android 12 the name is read without a permission check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasBluetoothPermissions()) {
      return "";
    }
    final String name = adapter.getName();
    return name == null ? "" : name;
  }

  private void openBluetoothSettings() {
    final Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
    activity.startActivity(intent);
  }

  /**
   * Both pending addresses are set, so a finished bond broadcast goes on into connect through
   * handleBondStateChanged. An already bonded device skips bonding and connects at once. Returns
   * whether bonding started, not whether it succeeded.
   */
  private boolean pairDevice(String address) {
    if (address == null || address.trim().isEmpty()) {
      currentStatus = "error";
      currentMessage = "缺少蓝牙地址";
      emitCurrentState();
      return false;
    }
    if (adapter == null || !hasBluetoothPermissions()) {
      currentStatus = "error";
      currentMessage = "缺少蓝牙权限";
      emitCurrentState();
      return false;
    }
    if (!isBluetoothEnabled()) {
      currentStatus = "error";
      currentMessage = "蓝牙未开启";
      emitCurrentState();
      return false;
    }
    // Upper-cased so it matches the addresses that handleBondStateChanged upper-cases before
    // comparing; lower-case input would otherwise never match.
    final String normalizedAddress = address.toUpperCase(Locale.US);
    pendingBondAddress = normalizedAddress;
    pendingConnectAddress = normalizedAddress;
    try {
      if (adapter.isDiscovering()) {
        adapter.cancelDiscovery();
      }
      final BluetoothDevice device = adapter.getRemoteDevice(normalizedAddress);
      pendingDevice = device;
      if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
        pendingBondAddress = null;
        return connect(normalizedAddress);
      }
      final boolean started = device.createBond();
      currentStatus = started ? "pairing" : "error";
      currentMessage = started ? "配对中，请在系统弹窗确认" : "发起配对失败";
      emitCurrentState();
      return started;
    } catch (Throwable throwable) {
      Log.e(TAG, "pairDevice 失败", throwable);
      currentStatus = "error";
      currentMessage = "配对异常";
      emitCurrentState();
      return false;
    }
  }

  /**
   * After validation, the next step depends on what exists: with no proxy it calls
   * ensureHidProfile (which continues in profileListener), with no registration it calls
   * registerApp (which continues in onAppStatusChanged), and otherwise it calls connectInternal.
   * The return value covers only that first step.
   */
  private boolean connect(String address) {
    Log.i(
        TAG,
        "connect() 开始: address=" + address +
            ", hidDevice=" + (hidDevice != null) +
            ", appRegistered=" + appRegistered +
            ", connectedDevice=" + (connectedDevice == null ? "null" : connectedDevice.getAddress()) +
            ", pendingConnectAddress=" + pendingConnectAddress);
    if (address == null || address.trim().isEmpty()) {
      currentStatus = "error";
      currentMessage = "缺少蓝牙地址";
      emitCurrentState();
      return false;
    }
    if (!isSupported()) {
      currentStatus = "unsupported";
      currentMessage = "当前设备不支持蓝牙 HID Device";
      emitCurrentState();
      return false;
    }
    if (!hasBluetoothPermissions()) {
      currentStatus = "error";
      currentMessage = "缺少蓝牙权限";
      emitCurrentState();
      return false;
    }
    if (!isBluetoothEnabled()) {
      currentStatus = "error";
      currentMessage = "蓝牙未开启";
      emitCurrentState();
      return false;
    }
    // Stored upper-cased because the registration callbacks later pass it back into
    // connectInternal.
    pendingConnectAddress = address.toUpperCase(Locale.US);
    if (adapter != null && adapter.isDiscovering()) {
      Log.i(TAG, "connect() 前停止扫描");
      adapter.cancelDiscovery();
    }
    discovering = false;
    // Each new attempt gets the full budget of three registration retries.
    registerRetryCount = 0;
    currentStatus = "connecting";
    currentMessage = null;
    emitCurrentState();
    if (hidDevice == null) {
      Log.i(TAG, "connect() -> ensureHidProfile()");
      return ensureHidProfile();
    }
    if (!appRegistered) {
      Log.i(TAG, "connect() -> registerApp()");
      return registerApp();
    }
    Log.i(TAG, "connect() -> connectInternal(" + pendingConnectAddress + ")");
    return connectInternal(pendingConnectAddress);
  }

  /**
   * When hidDevice.connect accepts, the 8-second timeout is armed; removing it first keeps only
   * one pending at a time. The real result arrives in onConnectionStateChanged.
   */
  private boolean connectInternal(String address) {
    if (adapter == null || hidDevice == null || !hasBluetoothPermissions()) {
      Log.w(
          TAG,
          "connectInternal() 跳过: adapter=" + (adapter != null) +
              ", hidDevice=" + (hidDevice != null) +
              ", hasPermission=" + hasBluetoothPermissions());
      return false;
    }
    try {
      final BluetoothDevice device = adapter.getRemoteDevice(address);
      pendingDevice = device;
      Log.i(
          TAG,
          "connectInternal() 开始: address=" + address +
              ", name=" + (device.getName() == null ? "" : device.getName()) +
              ", bondState=" + device.getBondState());
      final boolean connected = hidDevice.connect(device);
      Log.i(TAG, "connectInternal() 返回: " + connected);
      if (!connected) {
        currentStatus = "error";
        currentMessage = "发起连接失败";
        emitCurrentState();
      } else {
        mainHandler.removeCallbacks(connectTimeoutRunnable);
        mainHandler.postDelayed(connectTimeoutRunnable, 8000L);
      }
      return connected;
    } catch (Throwable throwable) {
      Log.e(TAG, "connectInternal 失败", throwable);
      currentStatus = "error";
      currentMessage = "连接异常";
      emitCurrentState();
      return false;
    }
  }

  /**
   * Clearing the pending address and the retry first stops the registration callbacks from
   * reconnecting. The status becomes idle at once; connectedDevice is not touched here, and
   * onConnectionStateChanged clears it on DISCONNECTED.
   */
  private boolean disconnect() {
    if (!hasBluetoothPermissions()) {
      return false;
    }
    pendingConnectAddress = null;
    pendingDevice = null;
    mainHandler.removeCallbacks(registerRetryRunnable);
    if (hidDevice != null && connectedDevice != null) {
      try {
        HidDeviceCompat.disconnectDevice(hidDevice, connectedDevice);
      } catch (Throwable throwable) {
        Log.e(TAG, "disconnect 失败", throwable);
      }
    }
    currentStatus = "idle";
    currentMessage = null;
    mainHandler.removeCallbacks(connectTimeoutRunnable);
    emitCurrentState();
    return true;
  }

  /**
   * The proxy arrives later in profileListener; true only means the request was accepted.
   */
  private boolean ensureHidProfile() {
    if (adapter == null) {
      Log.w(TAG, "ensureHidProfile() 失败: adapter == null");
      return false;
    }
    final boolean success = adapter.getProfileProxy(context, profileListener, BluetoothProfile.HID_DEVICE);
    Log.i(TAG, "ensureHidProfile() 返回: " + success);
    return success;
  }

  /**
   * Registers the app with HID_DESCRIPTOR through HidDeviceCompat. A false return goes through
   * scheduleRegisterRetry, while an exception sets the error status at once with no retry.
   */
  private boolean registerApp() {
    if (hidDevice == null) {
      Log.w(TAG, "registerApp() 跳过: hidDevice == null");
      return false;
    }
    try {
      HidDeviceCompat.prepareRegistration();
      final BluetoothHidDeviceAppSdpSettings sdpSettings =
          HidDeviceCompat.createSdpSettings(HID_DESCRIPTOR);
      final boolean success =
          HidDeviceCompat.registerHidApp(
              hidDevice, sdpSettings, executor(), hidCallback);
      Log.i(TAG, "registerApp() 返回: " + success);
      if (!success) {
        scheduleRegisterRetry("registerApp 返回 false");
      }
      return success;
    } catch (Throwable throwable) {
      Log.e(TAG, "registerApp 失败", throwable);
      currentStatus = "error";
      currentMessage = "注册 HID 失败";
      emitCurrentState();
      return false;
    }
  }

  /**
   * Unregisters the app and closes the proxy, each step in its own try so one failure does not
   * skip the other. Afterwards every proxy and device field is null, so the next connect starts
   * again from ensureHidProfile.
   */
  private void resetLocalHidSession() {
    Log.i(
        TAG,
        "resetLocalHidSession() 开始: hidDevice=" + (hidDevice != null) +
            ", appRegistered=" + appRegistered +
            ", connectedDevice=" + (connectedDevice == null ? "null" : connectedDevice.getAddress()) +
            ", pendingDevice=" + (pendingDevice != null ? pendingDevice.getAddress() : "null"));
    mainHandler.removeCallbacks(connectTimeoutRunnable);
    mainHandler.removeCallbacks(registerRetryRunnable);
    if (hidDevice != null && hasBluetoothPermissions()) {
      try {
        Log.i(TAG, "resetLocalHidSession() unregisterApp()");
        HidDeviceCompat.unregisterApp(hidDevice);
      } catch (Throwable throwable) {
        Log.w(TAG, "unregisterApp 失败，忽略并继续", throwable);
      }
    }
    if (adapter != null && hidDevice != null) {
      try {
        Log.i(TAG, "resetLocalHidSession() closeProfileProxy()");
        adapter.closeProfileProxy(BluetoothProfile.HID_DEVICE, hidDevice);
      } catch (Throwable throwable) {
        Log.w(TAG, "closeProfileProxy 失败，忽略并继续", throwable);
      }
    }
    hidDevice = null;
    appRegistered = false;
    connectedDevice = null;
    pendingDevice = null;
    Log.i(
        TAG,
        "resetLocalHidSession() 结束: hidDevice=" + (hidDevice != null) +
            ", appRegistered=" + appRegistered);
  }

  /**
   * Four-byte payload in the order buttons, dx, dy, wheel. Buttons keep only their low 8 bits,
   * while the movement values are clamped, so dx 300 becomes 127 and -500 becomes -127.
   */
  private boolean sendMouse(int buttons, int dx, int dy, int wheel) {
    final byte[] data =
        new byte[] {
          (byte) buttons,
          clampSignedByte(dx),
          clampSignedByte(dy),
          clampSignedByte(wheel)
        };
    return sendReport(MOUSE_REPORT_ID, data);
  }

  /**
   * Each character goes out as its own press and release. Because sendNamedKey runs before the &&
   * check, every character is sent even after a failure. The result is true only if all succeeded,
   * and an empty string returns true.
   */
  private boolean sendTextAscii(String text) {
    if (text == null) {
      return false;
    }
    boolean success = true;
    for (int index = 0; index < text.length(); index++) {
      success = sendNamedKey(String.valueOf(text.charAt(index)), new ArrayList<>()) && success;
    }
    return success;
  }

  /**
   * Consumer keys are checked first, so the KEYCODE_ names go out on the remote report. Anything
   * unmapped sets a message and returns false.
   */
  private boolean sendNamedKey(String key, List<String> modifiers) {
    if (key == null || key.trim().isEmpty()) {
      return false;
    }
    final Integer consumerUsage = mapConsumerUsage(key);
    if (consumerUsage != null) {
      return sendConsumerUsage(consumerUsage);
    }
    final KeyboardStroke stroke = mapKeyboardStroke(key, modifiers);
    if (stroke == null) {
      currentMessage = "暂不支持该按键";
      emitCurrentState();
      return false;
    }
    return sendKeyboardStroke(stroke);
  }

  /**
   * A press report then an all-zero release report; both are always sent, so the host does not see
   * a stuck key even when the press fails.
   */
  private boolean sendKeyboardStroke(KeyboardStroke stroke) {
    final byte[] pressed =
        new byte[] {(byte) stroke.modifierMask, (byte) stroke.keyCode};
    final byte[] released = new byte[] {0x00, 0x00};
    final boolean sentPress = sendReport(KEYBOARD_REPORT_ID, pressed);
    final boolean sentRelease = sendReport(KEYBOARD_REPORT_ID, released);
    return sentPress && sentRelease;
  }

  /**
   * The 16-bit usage goes low byte first: 0x0223 becomes {0x23, 0x02}. The release report is all
   * zeros.
   */
  private boolean sendConsumerUsage(int usage) {
    final byte[] pressed =
        new byte[] {(byte) (usage & 0xFF), (byte) ((usage >> 8) & 0xFF)};
    final byte[] released = new byte[] {0x00, 0x00};
    final boolean sentPress = sendReport(REMOTE_REPORT_ID, pressed);
    final boolean sentRelease = sendReport(REMOTE_REPORT_ID, released);
    return sentPress && sentRelease;
  }

  /**
   * Needs the proxy, a connected device and permissions. An exception sets the error status, while
   * a plain false from hidDevice.sendReport leaves the state alone.
   */
  private boolean sendReport(byte reportId, byte[] data) {
    if (hidDevice == null || connectedDevice == null || !hasBluetoothPermissions()) {
      return false;
    }
    try {
      return hidDevice.sendReport(connectedDevice, reportId, data);
    } catch (Throwable throwable) {
      Log.e(TAG, "sendReport 失败", throwable);
      currentStatus = "error";
      currentMessage = "发送 HID 报告失败";
      emitCurrentState();
      return false;
    }
  }

  /**
   * Clamps to -127..127, so -128 is never sent.
   */
  private byte clampSignedByte(int value) {
    return (byte) Math.max(-127, Math.min(127, value));
  }

  /**
   * Returns the 16-bit usage for a consumer key, or null, which makes sendNamedKey try the
   * keyboard tables.
   */
  private Integer mapConsumerUsage(String key) {
    switch (key) {
      case "KEYCODE_HOME":
        return 0x0223;
      case "KEYCODE_BACK":
        return 0x0224;
      case "KEYCODE_MENU":
        return 0x0040;
      case "KEYCODE_VOLUME_UP":
        return 0x00E9;
      case "KEYCODE_VOLUME_DOWN":
        return 0x00EA;
      case "KEYCODE_POWER":
        return 0x0030;
      case "KEYCODE_BRIGHTNESS_UP":
        return 0x006F;
      case "KEYCODE_BRIGHTNESS_DOWN":
        return 0x0070;
      default:
        return null;
    }
  }

  /**
   * Modifier bits are OR-ed: ctrl 0x01, shift 0x02, alt 0x04, meta 0x08, and unknown names are
   * ignored. Upper-case letters also set the shift bit: 'C' gives the mask with 0x02 and code 0x04
   * + 2 = 0x06. '1'..'9' map to 0x1E onward ('5' gives 0x22) and '0' to 0x27. Characters outside
   * these tables, including a literal space character, return null.
   */
  private KeyboardStroke mapKeyboardStroke(String key, List<String> modifiers) {
    int modifierMask = 0;
    for (String modifier : modifiers) {
      if ("shift".equals(modifier)) {
        modifierMask |= 0x02;
      } else if ("ctrl".equals(modifier)) {
        modifierMask |= 0x01;
      } else if ("alt".equals(modifier)) {
        modifierMask |= 0x04;
      } else if ("meta".equals(modifier)) {
        modifierMask |= 0x08;
      }
    }

    // The special table is checked before the length test, so multi-letter names such as "enter"
    // and single punctuation marks both resolve.
    final Integer special = mapSpecialKeyCode(key);
    if (special != null) {
      return new KeyboardStroke(modifierMask, special);
    }

    if (key.length() != 1) {
      return null;
    }

    final char character = key.charAt(0);
    if (character >= 'a' && character <= 'z') {
      return new KeyboardStroke(modifierMask, 0x04 + (character - 'a'));
    }
    if (character >= 'A' && character <= 'Z') {
      return new KeyboardStroke(
          modifierMask | 0x02, 0x04 + (Character.toLowerCase(character) - 'a'));
    }
    if (character >= '1' && character <= '9') {
      return new KeyboardStroke(modifierMask, 0x1E + (character - '1'));
    }
    if (character == '0') {
      return new KeyboardStroke(modifierMask, 0x27);
    }
    return null;
  }

  private Integer mapSpecialKeyCode(String key) {
    switch (key) {
      case "enter":
        return 0x28;
      case "backspace":
        return 0x2A;
      case "space":
        return 0x2C;
      case "arrow_up":
        return 0x52;
      case "arrow_down":
        return 0x51;
      case "arrow_left":
        return 0x50;
      case "arrow_right":
        return 0x4F;
      case "-":
        return 0x2D;
      case "=":
        return 0x2E;
      case "[":
        return 0x2F;
      case "]":
        return 0x30;
      case "\\":
        return 0x31;
      case ";":
        return 0x33;
      case "'":
        return 0x34;
      case "`":
        return 0x35;
      case ",":
        return 0x36;
      case ".":
        return 0x37;
      case "/":
        return 0x38;
      default:
        return null;
    }
  }

  /**
   * The flag stops a second registration; from Android 13 onward registration goes through
   * ReceiverCompat.
   */
  private void registerBluetoothReceiver() {
    if (receiverRegistered) {
      return;
    }
    final IntentFilter filter = new IntentFilter();
    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    filter.addAction(BluetoothDevice.ACTION_FOUND);
    filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      ReceiverCompat.registerReceiver(context, bluetoothReceiver, filter);
    } else {
      context.registerReceiver(bluetoothReceiver, filter);
    }
    receiverRegistered = true;
  }

  /**
   * The flag is cleared even if unregistering throws, so a later register call can run again.
   */
  private void unregisterBluetoothReceiver() {
    if (!receiverRegistered) {
      return;
    }
    try {
      context.unregisterReceiver(bluetoothReceiver);
    } catch (Throwable throwable) {
      Log.w(TAG, "注销蓝牙广播失败，忽略", throwable);
    }
    receiverRegistered = false;
  }

  /**
   * The device extra is read differently from Android 13 onward; each found device is stored and
   * then sent in a snapshot.
   */
  private void handleDeviceFound(Intent intent) {
    final BluetoothDevice device;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      device = IntentExtras.getBluetoothDevice(intent);
    } else {
      device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    }
    if (device == null) {
      return;
    }
    upsertDiscoveredDevice(device);
    emitCurrentState();
  }

  /**
   * Bond changes for any device also refresh its entry in the list. Bonded clears the message, and
   * if it is the device pairDevice is waiting for, connecting starts. Bond-none for that device
   * ends pairing with an error. A missing state extra defaults to ERROR, which matches neither
   * branch.
   */
  private void handleBondStateChanged(Intent intent) {
    final BluetoothDevice device;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      device = IntentExtras.getBluetoothDevice(intent);
    } else {
      device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    }
    if (device == null) {
      return;
    }
    upsertDiscoveredDevice(device);
    final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
    // Upper-cased so it compares equal to pendingBondAddress.
    final String address = device.getAddress() == null ? "" : device.getAddress().toUpperCase(Locale.US);
    if (bondState == BluetoothDevice.BOND_BONDED) {
      currentMessage = null;
      emitCurrentState();
      if (pendingBondAddress != null && pendingBondAddress.equals(address)) {
        pendingBondAddress = null;
        connect(address);
      }
    } else if (bondState == BluetoothDevice.BOND_NONE
        && pendingBondAddress != null
        && pendingBondAddress.equals(address)) {
      pendingBondAddress = null;
      currentStatus = "error";
      currentMessage = "配对失败，请重试";
      emitCurrentState();
    }
  }

  /**
   * Both the key and the stored address are upper-cased, so the same device reported in different
   * letter case stays a single entry.
   */
  private void upsertDiscoveredDevice(BluetoothDevice device) {
    final String address = device.getAddress();
    if (address == null || address.trim().isEmpty()) {
      return;
    }
    final HashMap<String, Object> value = new HashMap<>();
    value.put("name", device.getName() == null ? "" : device.getName());
    value.put("address", address.toUpperCase(Locale.US));
    value.put("bondState", device.getBondState());
    discoveredDevices.put(address.toUpperCase(Locale.US), value);
  }

  /**
   * Executor for the HID callbacks; the fallback wraps a Handler on the main looper.
   */
  private Executor executor() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      return MainExecutors.mainExecutor(context);
    }
    return new HandlerExecutor(new Handler(context.getMainLooper()), 1);
  }

  /**
   * The snapshot is built on the calling thread and delivered later by post, so it holds the
   * values from the moment of the call. The message is left out when null, and the name and
   * address come from the connected device, or else the pending one.
   */
  private void emitCurrentState() {
    if (eventSink == null) {
      return;
    }
    final HashMap<String, Object> state = new HashMap<>();
    state.put("status", currentStatus);
    state.put("supported", isSupported());
    state.put("permissionsGranted", hasBluetoothPermissions());
    state.put("bluetoothEnabled", isBluetoothEnabled());
    state.put("isRegistered", appRegistered);
    state.put("discovering", discovering);
    if (currentMessage != null) {
      state.put("message", currentMessage);
    }
    final BluetoothDevice target = connectedDevice != null ? connectedDevice : pendingDevice;
    if (target != null) {
      state.put("name", target.getName() == null ? "" : target.getName());
      state.put("address", target.getAddress());
    }
    mainHandler.post(
        () -> {
          notifyEventSink(state);
        });
  }

  /**
   * Checks the sink again because onCancel may clear it between the post and the run.
   */
  private void notifyEventSink(Map<String, Object> payload) {
    if (eventSink != null) {
      eventSink.success(payload);
    }
  }

  /**
   * Allows at most three retries, 250 ms apart. The count goes 1, 2, 3 on the first three
   * failures, and the fourth failure sets the error status instead of posting again.
   */
  private void scheduleRegisterRetry(String reason) {
    if (pendingConnectAddress == null || hidDevice == null || appRegistered) {
      return;
    }
    if (registerRetryCount >= 3) {
      Log.w(TAG, "scheduleRegisterRetry 放弃重试: reason=" + reason);
      currentStatus = "error";
      currentMessage = "HID 注册失败，请打开系统蓝牙设置，断开当前设备后重试；如仍失败，请取消配对后重新配对";
      emitCurrentState();
      return;
    }
    registerRetryCount += 1;
    Log.w(TAG, "scheduleRegisterRetry: retryCount=" + registerRetryCount + ", reason=" + reason);
    mainHandler.removeCallbacks(registerRetryRunnable);
    mainHandler.postDelayed(registerRetryRunnable, 250L);
  }

  /**
   * Holds a modifier mask and a keyboard usage code; sendKeyboardStroke casts both to bytes for
   * the press report.
   */
  public static final class KeyboardStroke {
    final int modifierMask;
    final int keyCode;

    public KeyboardStroke(int modifierMask, int keyCode) {
      this.modifierMask = modifierMask;
      this.keyCode = keyCode;
    }
  }
}
