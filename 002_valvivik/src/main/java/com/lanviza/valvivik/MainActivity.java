package com.lanviza.valvivik;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

public class MainActivity extends FlutterActivity {
  private BluetoothHidRemotePlugin bluetoothHidRemotePlugin;

  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    super.configureFlutterEngine(flutterEngine);
    bluetoothHidRemotePlugin = BluetoothHidRemotePlugin.register(flutterEngine, this);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (bluetoothHidRemotePlugin != null) {
      bluetoothHidRemotePlugin.onRequestPermissionsResult(requestCode, grantResults);
    }
  }

  @Override
  protected void onDestroy() {
    if (bluetoothHidRemotePlugin != null) {
      bluetoothHidRemotePlugin.release();
      bluetoothHidRemotePlugin = null;
    }
    super.onDestroy();
  }
}
