/*
 * Edit action that inserts its text at the cursor; commitText position 1 leaves the cursor after
 * the inserted text.
 */
package app.cursor;

import android.view.inputmethod.InputConnection;

public final class CommitTextAction implements EditAction {
    public final String text;

    public CommitTextAction(String text) {
        this.text = text;
    }

    @Override
    public final void apply(InputConnection connection) {
        connection.commitText(text, 1);
    }
}
