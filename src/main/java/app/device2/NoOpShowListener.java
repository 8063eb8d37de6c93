/*
 * Dialog show listener that takes no action when the dialog appears.
 */
package app.device2;

import android.content.DialogInterface;

public final class NoOpShowListener implements DialogInterface.OnShowListener {
    @Override
    public final void onShow(DialogInterface dialogInterface) {
    }
}
