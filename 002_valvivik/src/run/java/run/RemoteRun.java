package run;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.lanviza.valvivik.MainActivity;

import hid.ShadowBluetoothHidDevice;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Runs MainActivity under Robolectric with the Flutter stand-in and plays Dart's part: each line
 * on standard input is a method call with JSON arguments, such as
 * {@code connect {"address":"00:11:22:33:44:55"}}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBluetoothHidDevice.class)
public class RemoteRun {
    private static final String CHANNEL = "com.lanviza.valvivik/bluetooth_hid_remote";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(RemoteRun.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        ShadowBluetoothHidDevice host = ShadowBluetoothHidDevice.install(app, adapter);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        BinaryMessenger messenger = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        messenger.listen(CHANNEL + "/events", event -> System.out.println("event: " + event));
        System.out.println("Bluetooth is on and its permissions granted. Type: method {json arguments}");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            int space = line.indexOf(' ');
            String method = space < 0 ? line : line.substring(0, space);
            Object arguments = space < 0 ? new HashMap<>() : plain(new JSONObject(line.substring(space + 1)));
            messenger.invokeMethod(CHANNEL, method, arguments, new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    System.out.println("result: " + result);
                }

                @Override
                public void notImplemented() {
                    System.out.println("result: not implemented");
                }
            });
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("reports sent to the host: " + host.reports.size());
        }
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** JSON objects and arrays as the maps and lists that Flutter's codec hands over. */
    private static Object plain(Object value) throws Exception {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) value).get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(plain(((JSONArray) value).get(i)));
            return list;
        }
        return value;
    }
}
