/*
 * Clears the BaseScanMapActivity's reference to a dialog once that dialog is dismissed. Mode 0
 * clears permissionDialog and any other mode clears bleDialog, so the mode must match the dialog
 * this handler is attached to.
 */
package app.scanmap.listeners;

import android.content.DialogInterface;

import com.pelvador.igotugps.ui.scanmap.BaseScanMapActivity;

public final class ScanMapDismissHandler implements DialogInterface.OnDismissListener {
    public final int mode;
    public final BaseScanMapActivity activity;

    public ScanMapDismissHandler(BaseScanMapActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (this.mode) {
            case 0:
                activity.permissionDialog = null;
                return;
            default:
                activity.bleDialog = null;
                return;
        }
    }
}
