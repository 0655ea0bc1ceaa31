package intents;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

public final class IntentExtras {
  private IntentExtras() {}

  /** EXTRA_DEVICE in the API 33 typed form. */
  public static BluetoothDevice getBluetoothDevice(Intent intent) {
    return intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
  }
}
