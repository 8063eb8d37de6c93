/*
 * Runs when the device list dialog appears: it enables the dialog's OK button and gives that
 * button DeviceConfirmClickListener as its click handler.
 */
package app.device2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

public final class DeviceDialogShowListener implements DialogInterface.OnShowListener {

    public final DeviceListDialogFragment fragment;
    public final Dialog dialog;

    public DeviceDialogShowListener(DeviceListDialogFragment fragment, AlertDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        AlertDialog parentDialog = this.fragment.dialog;
        if (parentDialog != null) {
            View positiveButton = parentDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setEnabled(true);
        }

        // Buttons exist only once the dialog is shown, and a listener set on the button directly
        // replaces AlertDialog's handler, so a click no longer closes the dialog by itself.
        View button = ((AlertDialog) this.dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(new DeviceConfirmClickListener(this));
    }
}
