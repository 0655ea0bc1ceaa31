/*
 * Stand-in for the HID device profile proxy and the remote host it connects to, which are a
 * device: a Robolectric shadow that answers registerApp, connect and disconnect through the
 * plug-in's own callback and keeps the reports it was sent.
 */
package hid;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHidDevice;
import android.bluetooth.BluetoothHidDeviceAppQosSettings;
import android.bluetooth.BluetoothHidDeviceAppSdpSettings;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import static org.robolectric.Shadows.shadowOf;

@Implements(BluetoothHidDevice.class)
public class ShadowBluetoothHidDevice {
  /** What registerApp answers. */
  public boolean acceptRegistration = true;
  /** Whether the remote host answers a connect; else no connection state comes back. */
  public boolean hostAnswers = true;
  public int registrations;
  /** Each report sent: its id, then its bytes. */
  public final List<byte[]> reports = new ArrayList<>();
  private Executor executor;
  private BluetoothHidDevice.Callback callback;

  /** Makes a proxy and hands it to the adapter's getProfileProxy. */
  public static ShadowBluetoothHidDevice install(Context context, BluetoothAdapter adapter) {
    BluetoothHidDevice proxy = Shadow.newInstance(BluetoothHidDevice.class,
        new Class<?>[] {Context.class, BluetoothAdapter.class}, new Object[] {context, adapter});
    shadowOf(adapter).setProfileProxy(BluetoothProfile.HID_DEVICE, proxy);
    return Shadow.extract(proxy);
  }

  @Implementation
  protected void __constructor__(Context context, BluetoothAdapter adapter) {}

  @Implementation
  protected boolean registerApp(BluetoothHidDeviceAppSdpSettings sdp, BluetoothHidDeviceAppQosSettings inQos,
      BluetoothHidDeviceAppQosSettings outQos, Executor executor, BluetoothHidDevice.Callback callback) {
    registrations++;
    this.executor = executor;
    this.callback = callback;
    if (acceptRegistration) {
      executor.execute(() -> callback.onAppStatusChanged(null, true));
    }
    return acceptRegistration;
  }

  @Implementation
  protected boolean connect(BluetoothDevice device) {
    if (hostAnswers) {
      executor.execute(() -> callback.onConnectionStateChanged(device, BluetoothProfile.STATE_CONNECTING));
      executor.execute(() -> callback.onConnectionStateChanged(device, BluetoothProfile.STATE_CONNECTED));
    }
    return true;
  }

  @Implementation
  protected boolean disconnect(BluetoothDevice device) {
    executor.execute(() -> callback.onConnectionStateChanged(device, BluetoothProfile.STATE_DISCONNECTED));
    return true;
  }

  @Implementation
  protected boolean sendReport(BluetoothDevice device, int id, byte[] data) {
    byte[] report = new byte[data.length + 1];
    report[0] = (byte) id;
    System.arraycopy(data, 0, report, 1, data.length);
    reports.add(report);
    return true;
  }
}
