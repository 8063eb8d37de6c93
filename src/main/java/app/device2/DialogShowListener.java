/*
 * When the password dialog appears, this listener sets the OK button's first real enabled state
 * and puts ConfirmClickListener on that button.
 */
package app.device2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final PasswordDialogFragment fragment;
    public final Dialog dialog;

    public DialogShowListener(PasswordDialogFragment fragment,
                              AlertDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        // Calls to refreshConfirmButton made during onCreateDialog found no dialog and did
        // nothing, so this is where the button's state is first computed.
        PasswordDialogFragment.refreshConfirmButton(this.fragment);
        // Setting the listener on the button itself replaces AlertDialog's handler, so OK no
        // longer dismisses the dialog by default.
        View button = (
                (AlertDialog) this.dialog).
                getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener
                (new ConfirmClickListener
                        (this));
    }
}
