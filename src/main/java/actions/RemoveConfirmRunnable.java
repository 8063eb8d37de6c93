package actions;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.device.DeviceInfo;
import app.device2.ConnectDialogFragment;

import com.pelvador.igotugps.ui.home.HomeFragment;

/**
 * Clearing a GW1's records, confirmed: the command dialog connects and clears the device's log.
 */
public final class RemoveConfirmRunnable implements Runnable {
    public final HomeFragment fragment;
    public final DeviceInfo device;

    public RemoveConfirmRunnable(HomeFragment fragment, DeviceInfo device) {
        this.fragment = fragment;
        this.device = device;
    }

    @Override
    public final void run() {
        FragmentManager fm = fragment.getParentFragmentManager();
        if (fm.findFragmentByTag("DialogConnect") == null) {
            fragment.stopScan();
            DialogFragment dialog = ConnectDialogFragment.newInstance(device, ConnectDialogFragment.ConnectCommand.CLEAR_DATA);
            dialog.show(fm, "DialogConnect");
            dialog.setCancelable(false);
        }
    }
}
