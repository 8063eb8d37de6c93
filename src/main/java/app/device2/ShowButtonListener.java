/*
 * After the dialog appears, sets BatteryConfirmClickListener as the click handler of the positive
 * button. That listener can then read the fragment's fields and dismiss the
 * dialog itself.
 */
package app.device2;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public final class ShowButtonListener implements android.content.DialogInterface.OnShowListener {
    public final BatteryIntervalDialog fragment;

    public final Dialog dialog;

    public ShowButtonListener(BatteryIntervalDialog fragment, AlertDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }


    @Override
    public final void onShow(DialogInterface dialogInterface) {
        ((AlertDialog) this.dialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new BatteryConfirmClickListener(this));
    }
}
