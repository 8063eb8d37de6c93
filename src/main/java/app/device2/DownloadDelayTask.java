/*
 * Decides how a connect dialog moves on to downloading. Without a device row it finishes at once
 * with -1. Otherwise it waits 3 seconds on the dialog's handler and then either starts the
 * download directly or, for the GW1 download command, sends a download command through the
 * dialog's gateway session. That command carries an 8-byte payload and hands
 * DownloadResultCallback, wrapped in RouteCallback and ValueCallback, to the profile.
 */
package app.device2;

import app.dralania.GtwProfile;
import app.dralania.Gw1Session;
import app.dralania.RouteCallback;
import app.dralania.ValueCallback;
import app.pedometer.AddressConverter;
import log.Logger;
import sdk.App;

public final class DownloadDelayTask implements Runnable {
    public final ConnectDialogFragment owner;

    @Override
    public final void run() {
        // -1 marks a dialog with no device row; that case is handled by the else branch at the
        // end.
        if (this.owner.deviceRowId != -1) {
            if (this.owner.command == ConnectDialogFragment.ConnectCommand.GW1_DOWNLOAD_CONNECT_DEVICE) {
                this.owner.handler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        ConnectDialogFragment fragment = DownloadDelayTask.this.owner;
                        Logger.debug("onDownloadGW1TargetDLData", "e");
                        // A missing gateway session ends the connect with -1 instead of sending
                        // anything.
                        if (fragment.gw1Session == null) {
                            fragment.finishConnect(-1);
                        } else {
                            Logger.debug("_onDownloadGW1TargetDLData", "e");
                            String btAddress = fragment.targetDevice.address;
                            int codedPhy;
                            // Bit value 4 of connectOptions sets the flag that is sent as the
                            // command's second argument and logged as codedPhy.
                            if ((fragment.connectOptions & 4) != 0) {
                                codedPhy = 1;
                            } else {
                                codedPhy = 0;
                            }
                            Gw1Session session = fragment.gw1Session;
                            DownloadResultCallback resultCallback = new DownloadResultCallback(fragment, btAddress, 2);
                            GtwProfile profile = session.getProfile();
                            RouteCallback sessionCallback = new RouteCallback(2, resultCallback, profile);
                            // Only the low 32 bits of the address value are kept, matching the 4
                            // bytes it gets in the payload.
                            long address = AddressConverter.macToLong(btAddress) & 0xffffffffL;
                            // The profile's serial is bumped and stored back before use, so each
                            // command sent this way gets the next number. The same value goes into
                            // the payload, the log line and the ValueCallback.
                            long serial = profile.serialNumber + 1L;
                            profile.serialNumber = serial;
                            // 8-byte payload: device address, then command serial, 4 bytes each
                            byte[] payload = AddressConverter.write(serial, 4, AddressConverter.write(address, 4, new byte[8], 0), 4);
                            App.logger.log("a", "[GWR] writeDownloadDeviceNow, btAddr=%s, codedPhy=%b, serial=%d", btAddress,
                                    codedPhy != 0, serial);
                            profile.sendCommand(182, codedPhy, payload, new ValueCallback(serial, sessionCallback));
                            // After the command is sent, the action button's click handling is
                            // switched to ActionFallbackClickListener.
                            fragment.actionButton.setOnClickListener(new ActionFallbackClickListener(fragment));
                        }
                    }
                }, 3000);
            } else {
                this.owner.handler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        ConnectDialogFragment.startDownload(DownloadDelayTask.this.owner);
                    }
                }, 3000);
            }
        } else {
            this.owner.finishConnect(-1);
        }
    }

    public DownloadDelayTask(ConnectDialogFragment connectDialogFragment) {
        this.owner = connectDialogFragment;
    }
}
