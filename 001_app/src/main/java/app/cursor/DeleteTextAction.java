/*
 * Edit action that deletes count characters before the cursor; the 0 leaves all text after the
 * cursor untouched.
 */
package app.cursor;

import android.view.inputmethod.InputConnection;

public final class DeleteTextAction implements EditAction {
    public final int count;

    public DeleteTextAction(int deleteCount) {
        this.count = deleteCount;
    }

    @Override
    public final void apply(InputConnection connection) {
        connection.deleteSurroundingText(count, 0);
    }
}
