/*
 * One edit step that receives an InputConnection and applies itself to it.
 */
package app.cursor;

import android.view.inputmethod.InputConnection;

public interface EditAction {
    void apply(InputConnection inputConnection);
}
