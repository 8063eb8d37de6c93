/*
 * Dialog button listener that runs any given Runnable before dismissing the dialog; with a null
 * Runnable it only dismisses.
 */
package com.pelvador.igotugps.ui.devsettings;

import android.content.DialogInterface;

public class SettingsActivity$RunAndDismissListener implements
        DialogInterface.OnClickListener {
    public final Runnable callback;

    public SettingsActivity$RunAndDismissListener(Runnable callback) {
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        // The callback runs while the dialog is still showing.
        if (this.callback != null) {
            this.callback.run();
        }
        dialog.dismiss();
    }
}
