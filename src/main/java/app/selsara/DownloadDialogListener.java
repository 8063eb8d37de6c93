package app.selsara;

import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.device.DeviceInfo;

import app.device2.ConnectDialogFragment;
import app.device2.ConnectDialogFragment.ConnectCommand;

/**
 * OK on the download prompt: opens a DOWNLOAD_DATA connect dialog for the gateway unless one is
 * already open. Scanning is stopped first; the dialog reports back through onConnectResult.
 */
public final class DownloadDialogListener implements DialogInterface.OnClickListener {
        public final SelsaRaFragment owner;

        public DownloadDialogListener(SelsaRaFragment selsaRaFragment) {
            this.owner = selsaRaFragment;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            final DeviceInfo tmpDevice = owner.device;
            FragmentManager fm = owner.getParentFragmentManager();
            if (fm.findFragmentByTag("DialogConnect") == null) {
                owner.stopScan();
                final DialogFragment connectDialog = ConnectDialogFragment.newInstance(tmpDevice, ConnectCommand.DOWNLOAD_DATA);
                connectDialog.show(fm, "DialogConnect");
                connectDialog.setCancelable(false);
            }
        }
    }
