/*
 * Runnable that asks the service to delete a fixed number of characters before the cursor, handing
 * it a labelled DeleteTextAction.
 */
package app.cursor;

import com.lanviza.valvivik.cursor.CursorInputMethodService;

public final class DeleteBackwardTask implements Runnable {
    public final int length;
    public final CursorInputMethodService service;

    public DeleteBackwardTask(CursorInputMethodService service, int length) {
        this.service = service;
        this.length = length;
    }

    @Override
    public final void run() {
        // The label carries the length, so deleting three characters is reported as
        // "deleteBackward: 3".
        service.runOnInputConnection("deleteBackward: " + length, new DeleteTextAction(length));
    }
}
