/*
 * When run, casts the stored object to FirmwareMeta and calls
 * ConnectDialogFragment.upgradeFirmware; unlike FirmwareUpgradeRunnable, it does not set the
 * fragment's command.
 */
package app.device2;

import app.dfu.FirmwarePackage;

public final class UpgradeRunnable implements Runnable {
    public final ConnectDialogFragment fragment;
    public final Object device;

    public UpgradeRunnable(ConnectDialogFragment fragment, Object device) {
        this.fragment = fragment;
        this.device = device;
    }

    @Override
    public void run() {
        ConnectDialogFragment.upgradeFirmware(fragment, (FirmwarePackage.FirmwareMeta) device);
    }
}
