package run;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.lanviza.valvivik.cursor.CursorInputMethodService;

import discovery.UdpBeacon;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import scrcpy.ScrcpyServer;

/**
 * Starts the IME under Robolectric, bound to an editor, against the stand-in valvivik-scrcpy
 * server, and sends each JSON line typed on standard input as a server message.
 */
@RunWith(RobolectricTestRunner.class)
public class ImeRun {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ImeRun.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        System.setProperty(UdpBeacon.BROADCAST_ADDRESS_SETTING, "127.0.0.1");
        ScrcpyServer server = new ScrcpyServer(19870);
        server.start();
        ServiceController<CursorInputMethodService> controller =
                Robolectric.buildService(CursorInputMethodService.class).create();
        CursorInputMethodService ime = controller.get();
        EditText editor = new EditText(RuntimeEnvironment.getApplication());
        EditorInfo info = new EditorInfo();
        ime.onCreateInputMethodInterface().startInput(editor.onCreateInputConnection(info), info);
        ime.onCreateInputView();
        server.next("deviceId", 5000);
        ime.onStartInputView(info, false);
        System.out.println("Type server messages as JSON lines, for example "
                + "{\"type\":\"imeInput\",\"action\":\"commitText\",\"text\":\"hello\"}");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().isEmpty()) continue;
            server.broadcast(line);
            for (int i = 0; i < 5; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("editor: \"" + editor.getText() + "\" selection "
                    + editor.getSelectionStart() + "-" + editor.getSelectionEnd());
        }
        controller.destroy();
        server.stop(1000);
    }
}
