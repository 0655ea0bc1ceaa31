package com.lanviza.valvivik;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHidDevice;
import android.bluetooth.BluetoothHidDeviceAppSdpSettings;

import java.util.concurrent.Executor;

/**
 * The HID device profile calls that BluetoothHidRemotePlugin makes, in one place.
 */
public final class HidDeviceCompat {
  private HidDeviceCompat() {}

  /** Nothing has to be set up before registration on the API levels the plug-in supports. */
  public static void prepareRegistration() {}

  /** A keyboard and mouse combo device that carries the given report descriptor. */
  public static BluetoothHidDeviceAppSdpSettings createSdpSettings(byte[] descriptor) {
    return new BluetoothHidDeviceAppSdpSettings(
        "Valvivik Remote",
        "Valvivik keyboard and mouse",
        "Valvivik",
        BluetoothHidDevice.SUBCLASS1_COMBO,
        descriptor);
  }

  public static boolean registerHidApp(
      BluetoothHidDevice hidDevice,
      BluetoothHidDeviceAppSdpSettings sdp,
      Executor executor,
      BluetoothHidDevice.Callback callback) {
    return hidDevice.registerApp(sdp, null, null, executor, callback);
  }

  public static boolean unregisterApp(BluetoothHidDevice hidDevice) {
    return hidDevice.unregisterApp();
  }

  public static boolean disconnectDevice(BluetoothHidDevice hidDevice, BluetoothDevice device) {
    return hidDevice.disconnect(device);
  }
}
