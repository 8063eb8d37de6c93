/*
 * Clears a GW1ScanFragment's dialog field when that dialog is dismissed, so the field no longer
 * points at a closed dialog; kind chooses the field.
 */
package app.callback;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final GW1ScanFragment target;

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // Kind 0 clears the permission dialog field; any other kind clears the location dialog
        // field.
        switch (kind) {
            case 0: {
                GW1ScanFragment fragment = target;
                fragment.permissionDialog = null;
                return;
            }
            default: {
                GW1ScanFragment fragment = target;
                fragment.locationDialog = null;
                return;
            }
        }
    }

    public DismissListener(GW1ScanFragment gw1ScanFragment, int kind) {
        this.kind = kind;
        this.target = gw1ScanFragment;
    }
}
