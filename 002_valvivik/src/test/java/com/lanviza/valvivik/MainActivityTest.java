package com.lanviza.valvivik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import hid.ShadowBluetoothHidDevice;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBluetoothHidDevice.class)
public class MainActivityTest {
  private static final String METHODS = "com.lanviza.valvivik/bluetooth_hid_remote";
  private static final String ADDRESS = "00:11:22:33:AA:BB";
  private final List<Map<String, Object>> events = new ArrayList<>();
  private ActivityController<MainActivity> controller;
  private BinaryMessenger messenger;
  private BluetoothAdapter adapter;
  private ShadowBluetoothHidDevice host;
  private Application app;

  @Before
  public void start() {
    app = RuntimeEnvironment.getApplication();
    adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
    host = ShadowBluetoothHidDevice.install(app, adapter);
    launch();
  }

  private void launch() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    messenger = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
    messenger.listen(METHODS + "/events", event -> events.add((Map<String, Object>) event));
  }

  @After
  public void stop() {
    ShadowBluetoothAdapter.setIsBluetoothSupported(true);
  }

  private void grant() {
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
  }

  private Object call(String method, Object... keyValues) {
    Map<String, Object> args = new HashMap<>();
    for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
    Object[] answer = {"no answer"};
    messenger.invokeMethod(METHODS, method, args, new MethodChannel.Result() {
      public void success(Object result) { answer[0] = result; }
      public void notImplemented() { answer[0] = "notImplemented"; }
    });
    shadowOf(Looper.getMainLooper()).idle();
    return answer[0];
  }

  private Map<String, Object> last() {
    return events.get(events.size() - 1);
  }

  private void broadcast(String action, String address, int bondState) {
    Intent intent = new Intent(action);
    intent.putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(address));
    intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, bondState);
    app.sendBroadcast(intent);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void initializeEmitsStateAndAnswersQueries() {
    grant();
    assertEquals(true, call("initialize"));
    assertEquals(new java.util.HashSet<>(Arrays.asList("status", "supported", "permissionsGranted",
        "bluetoothEnabled", "isRegistered", "discovering")), last().keySet());
    assertEquals("idle", last().get("status"));
    assertEquals(true, call("isSupported"));
    assertEquals(true, call("isBluetoothEnabled"));
    adapter.setName("Living room");
    assertEquals("Living room", call("getLocalAdapterName"));
    assertFalse(AdbPairingNative.isLibraryLoaded());
  }

  @Test
  public void permissionsAreAskedAndForwardedResultsReported() {
    assertEquals(false, call("requestPermissions"));
    assertEquals(Manifest.permission.BLUETOOTH_SCAN, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[1]);
    int[] denied = {-1, -1};
    controller.get().onRequestPermissionsResult(4101, new String[2], denied);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("蓝牙权限被拒绝", last().get("message"));
    int count = events.size();
    controller.get().onRequestPermissionsResult(7, new String[2], denied);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(count, events.size());
    controller.get().onRequestPermissionsResult(4101, new String[2], new int[] {0, 0});
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(last().get("message"));
  }

  @Test
  public void discoveryListsFoundDevicesOnce() {
    assertEquals(false, call("startDiscovery"));
    assertEquals("缺少蓝牙权限", last().get("message"));
    grant();
    shadowOf(adapter).setEnabled(false);
    assertEquals(false, call("startDiscovery"));
    assertEquals("蓝牙未开启", last().get("message"));
    shadowOf(adapter).setEnabled(true);
    assertEquals(true, call("startDiscovery"));
    broadcast(BluetoothDevice.ACTION_FOUND, "00:11:22:33:aa:bb".toUpperCase(), BluetoothDevice.BOND_NONE);
    broadcast(BluetoothDevice.ACTION_FOUND, ADDRESS, BluetoothDevice.BOND_NONE);
    List<Map<String, Object>> found = (List<Map<String, Object>>) call("getDiscoveredDevices");
    assertEquals(1, found.size());
    assertEquals(ADDRESS, found.get(0).get("address"));
    assertEquals(true, call("stopDiscovery"));
    assertEquals(false, last().get("discovering"));
    BluetoothDevice bonded = adapter.getRemoteDevice("00:11:22:33:44:55");
    shadowOf(adapter).setBondedDevices(Collections.singleton(bonded));
    assertEquals("00:11:22:33:44:55", ((List<Map<String, Object>>) call("getBondedDevices")).get(0).get("address"));
    ShadowBluetoothAdapter.setIsBluetoothSupported(false);
    controller.destroy();
    launch();
    assertEquals(false, call("startDiscovery"));
    assertEquals("unsupported", last().get("status"));
  }

  @Test
  public void pairingBondsThenConnects() {
    grant();
    assertEquals(false, call("pairDevice", "address", " "));
    assertEquals("缺少蓝牙地址", last().get("message"));
    shadowOf(adapter.getRemoteDevice(ADDRESS)).setCreatedBond(true);
    assertEquals(true, call("pairDevice", "address", ADDRESS.toLowerCase()));
    assertEquals("pairing", last().get("status"));
    broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, ADDRESS, BluetoothDevice.BOND_NONE);
    assertEquals("配对失败，请重试", last().get("message"));
    assertEquals(true, call("pairDevice", "address", ADDRESS));
    broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, ADDRESS, BluetoothDevice.BOND_BONDED);
    assertEquals("connected", last().get("status"));
    shadowOf(adapter.getRemoteDevice(ADDRESS)).setBondState(BluetoothDevice.BOND_BONDED);
    call("disconnect");
    assertEquals(true, call("pairDevice", "address", ADDRESS));
    assertEquals("connected", last().get("status"));
  }

  @Test
  public void connectRegistersRetriesAndTimesOut() {
    grant();
    assertEquals(true, call("connect", "address", ADDRESS));
    assertEquals("connected", last().get("status"));
    assertEquals(true, last().get("isRegistered"));
    assertEquals(ADDRESS, last().get("address"));
    assertEquals(true, call("disconnect"));
    assertEquals("idle", last().get("status"));
    controller.destroy();
    host = ShadowBluetoothHidDevice.install(app, adapter);
    host.acceptRegistration = false;
    launch();
    call("connect", "address", ADDRESS);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(4, host.registrations);
    assertTrue(((String) last().get("message")).startsWith("HID 注册失败"));
    controller.destroy();
    host = ShadowBluetoothHidDevice.install(app, adapter);
    host.hostAnswers = false;
    launch();
    call("connect", "address", ADDRESS);
    assertEquals(true, last().get("isRegistered"));
    assertEquals("connecting", last().get("status"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
    assertTrue(((String) last().get("message")).startsWith("HID 连接超时"));
  }

  @Test
  public void keysTextAndMouseSendTheirReports() {
    grant();
    call("connect", "address", ADDRESS);
    assertEquals(true, call("sendNamedKey", "key", "KEYCODE_BRIGHTNESS_UP", "modifiers", Arrays.asList("shift")));
    assertEquals(true, call("sendNamedKey", "key", "KEYCODE_HOME"));
    assertEquals(true, call("sendNamedKey", "key", "c", "modifiers", Arrays.asList("ctrl", "alt")));
    assertEquals(true, call("sendTextAscii", "text", "C0"));
    assertEquals(true, call("sendMouse", "buttons", 1, "dx", 300, "dy", -200, "wheel", 5));
    assertEquals(false, call("sendNamedKey", "key", "KEYCODE_F13"));
    assertEquals("暂不支持该按键", last().get("message"));
    byte[][] expected = {
        {2, 0x6F, 0}, {2, 0, 0}, {2, 0x23, 0x02}, {2, 0, 0}, {1, 0x05, 0x06}, {1, 0, 0},
        {1, 0x02, 0x06}, {1, 0, 0}, {1, 0, 0x27}, {1, 0, 0}, {3, 1, 127, -127, 5}};
    assertEquals(expected.length, host.reports.size());
    for (int i = 0; i < expected.length; i++) assertArrayEquals(expected[i], host.reports.get(i));
  }

  @Test
  public void systemScreensReleaseAndUnknownMethods() {
    assertEquals(true, call("openBluetoothSettings"));
    assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());
    assertEquals(true, call("requestDiscoverable"));
    assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(controller.get()).getNextStartedActivity().getAction());
    assertEquals("notImplemented", call("fly"));
    grant();
    call("connect", "address", ADDRESS);
    controller.destroy();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("idle", last().get("status"));
    assertEquals(false, last().get("isRegistered"));
    assertFalse(shadowOf(adapter).hasActiveProfileProxy(android.bluetooth.BluetoothProfile.HID_DEVICE));
  }
}
