/*
 * Dialog button listener that runs a finish task, when one was given, and then dismisses the
 * dialog.
 */
package com.pelvador.igotugps.ui.devsettings;

import android.content.DialogInterface;

public class SettingsActivity$FinishAndDismissListener implements
        DialogInterface.OnClickListener {
    public final Runnable callback;

    public SettingsActivity$FinishAndDismissListener(SettingsActivity$FinishTask callback) {
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        // A null task still lets the dialog be dismissed.
        if (this.callback != null) {
            this.callback.run();
        }
        dialog.dismiss();
    }
}
