/*
 * Dialog button handler that runs its stored refresh action, if any, and then dismisses the dialog
 * for any button.
 */
package com.pelvador.igotugps.ui.devsettings;

import android.content.DialogInterface;

public final class RefreshDialogClickListener implements DialogInterface.OnClickListener {
    public final Runnable runnable;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Runnable runnableLocal = this.runnable;
        if (runnableLocal != null) {
            runnableLocal.run();
        }

        // Dismissal follows the action and happens even when no action was given.
        dialog.dismiss();
    }

    public RefreshDialogClickListener(RefreshRunnable runnable) {
        this.runnable = runnable;
    }
}
