/*
 * On dialog dismissal, nulls the matching field on ScanMapActivity: permissionDialog for mode 0
 * and locationDialog for every other mode. This way the activity's field stops referring to the
 * dismissed dialog.
 */
package app.scanmap.listeners;

import android.content.DialogInterface;

import com.pelvador.igotugps.ui.scanmap.ScanMapActivity;

public final class ScanMapDismissListener implements DialogInterface.OnDismissListener {
    public final int mode;
    public final ScanMapActivity activity;

    public ScanMapDismissListener(ScanMapActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (this.mode) {
            case 0:
                this.activity.permissionDialog = null;
                return;
            default:
                this.activity.locationDialog = null;
                return;
        }
    }
}
