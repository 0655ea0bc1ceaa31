/*
 * Edit action that sends the editor's done action in place of an enter key.
 */
package app.cursor;

import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public final class EnterKeyAction implements EditAction {
    @Override
    public final void apply(InputConnection connection) {
        connection.performEditorAction(EditorInfo.IME_ACTION_DONE);
    }
}
