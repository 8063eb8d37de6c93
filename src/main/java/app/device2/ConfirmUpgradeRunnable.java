/*
 * When run, reads the fragment's device display name and a confirmation string, then passes both
 * to AppHelper.showConfirmDialog together with two runnables: a FirmwareUpgradeRunnable carrying
 * the same fragment and firmware metadata, and a DeleteButtonBinder for the same fragment.
 */
package app.device2;

import app.device.DeviceInfo;
import app.dfu.FirmwarePackage;
import app.gps.util.AppHelper;
import com.pelvador.igotugps.R;

public final class ConfirmUpgradeRunnable implements Runnable {
    public final ConnectDialogFragment fragment;
    public final FirmwarePackage.FirmwareMeta device;
    @Override
    public void run() {
        ConnectDialogFragment fr = fragment;
        DeviceInfo deviceInfo = fr.deviceInfo;
        String deviceName = deviceInfo.getDisplayName();
        String message = fr.getString(R.string.str_msg_confirm_upgrade_firmware);
        // The firmware metadata given to the constructor is forwarded unchanged, so the upgrade
        // path gets the package the caller chose.
        Runnable okHandler = new FirmwareUpgradeRunnable(fragment, device);
        Runnable cancelHandler = new DeleteButtonBinder(fragment);

        // fr.getContext() is passed as the dialog context; the device display name is the title.
        AppHelper.showConfirmDialog(fr.getContext(), deviceName, message, okHandler, cancelHandler);

    }

    public ConfirmUpgradeRunnable(ConnectDialogFragment fragment,
                                  FirmwarePackage.FirmwareMeta device) {
        this.fragment = fragment;
        this.device = device;
    }
}
