/*
 * Moves the selection in the focused editor to start..end on the service's current InputConnection
 * and logs whether the editor accepted it; equal start and end place a bare cursor.
 */
package app.cursor;

import android.util.Log;
import android.view.inputmethod.InputConnection;

import com.lanviza.valvivik.cursor.CursorInputMethodService;

public final class SetSelectionTask implements Runnable {
    public final int end;
    public final CursorInputMethodService service;
    public final int start;

    public SetSelectionTask(CursorInputMethodService service, int start, int end) {
        this.service = service;
        this.start = start;
        this.end = end;
    }

    @Override
    public final void run() {
        InputConnection currentInputConnection = this.service.getCurrentInputConnection();
        // With no focused editor there is nothing to move, so the task logs a warning and returns.
        if (currentInputConnection == null) {
            Log.w("Cursor/Ime", "setSelection: InputConnection 为空");
            return;
        }
        // Any pending composing text is finished first so that text is committed before the
        // selection moves.
        currentInputConnection.finishComposingText();
        // The returned boolean is only logged; a rejected range such as 5-2 in a shorter field
        // just shows success=false.
        boolean success = currentInputConnection.setSelection(start, end);
        Log.i("Cursor/Ime", "setSelection 主线程执行: " + start + "-" + end + ", success=" + success);
    }
}
