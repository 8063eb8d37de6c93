/*
 * A dialog click listener whose onClick ignores the dialog and which button was pressed.
 */
package app.callback;

import android.content.DialogInterface;

public final class NoOpClickListener2 implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // No-operation
    }
}
