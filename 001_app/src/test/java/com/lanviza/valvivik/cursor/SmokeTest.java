package com.lanviza.valvivik.cursor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import cursor.WsClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import scrcpy.ScrcpyServer;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void smoke() throws Exception {
        ScrcpyServer server = new ScrcpyServer(19870);
        server.start();
        Thread.sleep(300);
        ServiceController<CursorInputMethodService> c = Robolectric.buildService(CursorInputMethodService.class).create();
        CursorInputMethodService s = c.get();
        System.out.println("registered: " + server.next("cursorRegister", 5000));
        EditText edit = new EditText(RuntimeEnvironment.getApplication());
        EditorInfo info = new EditorInfo();
        s.onCreateInputMethodInterface().startInput(edit.onCreateInputConnection(info), info);
        server.broadcast("{\"type\":\"imeInput\",\"action\":\"commitText\",\"text\":\"hello\"}");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("text: " + edit.getText());
        c.destroy();
        server.stop(1000);
    }
}
