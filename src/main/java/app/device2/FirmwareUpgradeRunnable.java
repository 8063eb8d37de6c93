/*
 * When run, marks the fragment's pending command as UPGRADE_FIRMWARE and then calls
 * ConnectDialogFragment.upgradeFirmware with the held metadata.
 */
package app.device2;

import app.dfu.FirmwarePackage;

public final class FirmwareUpgradeRunnable implements Runnable {
    public final ConnectDialogFragment fragment;
    public final FirmwarePackage.FirmwareMeta device;
    @Override
    public void run() {
        // The command is set before the call, so code reached from upgradeFirmware already sees
        // UPGRADE_FIRMWARE.
        fragment.command = ConnectDialogFragment.ConnectCommand.UPGRADE_FIRMWARE;
        ConnectDialogFragment.upgradeFirmware(fragment, device);
    }

    public FirmwareUpgradeRunnable(ConnectDialogFragment fragment,
                                   FirmwarePackage.FirmwareMeta device) {
        this.fragment = fragment;
        this.device = device;
    }
}
