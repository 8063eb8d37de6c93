/*
 * Clears the owner fragment's dialog field when that dialog closes: kind 0 clears
 * permissionDialog, any other kind locationDialog.
 */
package app.selsara;

import android.content.DialogInterface;

public record DismissClearer(SelsaRaFragment owner, int kind) implements DialogInterface.OnDismissListener {
    @Override
    public void onDismiss(DialogInterface d) {
        switch (kind) {
            case 0 -> owner.permissionDialog = null;
            default -> owner.locationDialog = null;
        }
    }
}
