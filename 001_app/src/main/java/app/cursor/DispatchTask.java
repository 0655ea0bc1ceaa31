/*
 * Each type casts target to the class it needs, so a target of the wrong class throws
 * ClassCastException at the cast. Types 0 and 2 edit the focused field through the service: type 0
 * goes through runOnInputConnection, while type 2 talks to the InputConnection directly. Type 1
 * starts the foreground notification. The default type blocks in a receive loop until the beacon
 * stops, so it belongs on its own thread.
 */
package app.cursor;

import android.app.Notification;
import android.os.Build;
import android.util.Log;
import android.view.inputmethod.InputConnection;

import com.lanviza.valvivik.cursor.CursorInputMethodService;

import discovery.UdpBeacon;

import java.net.DatagramPacket;

/**
 * Runs one of several small tasks on a target, selected by {@code type}:
 * 0 performs the enter action, 1 starts the foreground notification,
 * 2 clears the text, anything else runs the UDP beacon receive loop.
 */
public final class DispatchTask implements Runnable {
    public final int type;
    public final Object target;

    public DispatchTask(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public void run() {
        switch (type) {
            case 0:
                // Goes through runOnInputConnection with an EnterKeyAction, so the done action
                // reaches the editor only through the service's shared path.
                CursorInputMethodService ime0 = (CursorInputMethodService) target;
                ime0.runOnInputConnection("performEnter", new EnterKeyAction());
                break;
            case 1:
                CursorInputMethodService ime1 = (CursorInputMethodService) target;
                // The hint text is refreshed before buildNotification is called.
                ime1.updateHintText();
                Notification notification = ime1.buildNotification();
                // On API 34 and above, the three-argument startForeground in ForegroundCompat is
                // used; older versions take the two-argument call. Both paths use id 100.
                if (Build.VERSION.SDK_INT >= 34) {
                    ForegroundCompat.startForegroundNotification(ime1, notification);
                } else {
                    ime1.startForeground(100, notification);
                }
                break;
            case 2:
                CursorInputMethodService ime2 = (CursorInputMethodService) target;
                InputConnection ic = ime2.getCurrentInputConnection();
                // With no focused editor there is nothing to clear, so the step logs a warning and
                // stops.
                if (ic == null) {
                    Log.w("Cursor/Ime", "clearText: InputConnection 为空");
                    break;
                }
                // Selecting everything first makes the following empty commit replace the whole
                // selection, which leaves the field empty.
                ic.performContextMenuAction(android.R.id.selectAll);
                ic.commitText("", 1);
                Log.i("Cursor/Ime", "clearText: 已清空");
                break;
            default:
                UdpBeacon beacon = (UdpBeacon) target;
                // One 1024-byte buffer is shared by every packet; handlePacket must finish with
                // its contents before the next receive overwrites them.
                byte[] buffer = new byte[1024];
                try {
                    while (beacon.running) {
                        try {
                            // A new packet is built each round so its length is reset to the full
                            // 1024 bytes; a reused packet would shrink to the last datagram's
                            // size.
                            DatagramPacket packet = new DatagramPacket(buffer, 1024);
                            beacon.socket.receive(packet);
                            beacon.handlePacket(packet);
                        } catch (Exception e) {
                            // Exceptions are only logged while running is still true, so a receive
                            // that fails after the beacon was stopped ends the loop silently.
                            if (beacon.running) {
                                Log.w("Cursor/UdpBeacon", "处理 UDP 包异常: " + e.getMessage());
                            }
                        }
                    }
                } finally {
                    // The socket is closed however the loop ends, whether running turned false or
                    // an unchecked error escaped.
                    beacon.closeSocket();
                }
                break;
        }
    }
}
