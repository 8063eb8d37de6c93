/*
 * After the dialog appears, sets ConfirmClickListener as the click handler of the view reached
 * through the dialog's e.k. That listener can then read the fragment's fields and dismiss the
 * dialog itself.
 */
package app.device2;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.d_2;

public final class ShowButtonListener implements android.content.DialogInterface.OnShowListener {
    public final BatteryIntervalDialog fragment;

    public final Dialog dialog;

    public ShowButtonListener(BatteryIntervalDialog fragment, d_2 dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }


    @Override
    public final void onShow(DialogInterface dialogInterface) {
        ((d_2) this.dialog).e.k.setOnClickListener(new ConfirmClickListener(this));
    }
}
