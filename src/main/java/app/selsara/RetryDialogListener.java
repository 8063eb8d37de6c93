/*
 * Handles Cancel on the download prompt. It dismisses the dialog, then connects only if Bluetooth
 * and location are ready and the service is still held.
 */
package app.selsara;

import android.content.DialogInterface;

public final class RetryDialogListener implements DialogInterface.OnClickListener {
        public final SelsaRaFragment owner;

        public RetryDialogListener(SelsaRaFragment selsaRaFragment) {
            this.owner = selsaRaFragment;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (owner.checkLocationAndBle() && owner.service != null) {
                owner.startConnect();
            }
        }
    }
