/*
 * Passes a connect result to a ConnectDialogListener: run sends the dialog fragment's command,
 * deviceInfo and gtwProfile together with the DeviceSettings given at construction.
 */
package app.device2;

import app.dralania.GtwProfile;
import app.dralania.DeviceSettings;
import app.device.DeviceInfo;

public final class BluetoothStateTask implements Runnable {
    public final ConnectDialogFragment owner;
    public final ConnectDialogFragment.ConnectDialogListener listener;
    public final DeviceSettings device;

    public BluetoothStateTask(ConnectDialogFragment owner,
                              ConnectDialogFragment.ConnectDialogListener listener, DeviceSettings device) {
        this.owner = owner;
        this.listener = listener;
        this.device = device;
    }

    @Override
    public final void run() {
        // The fragment's fields are read when run executes, not when the task is built, so the
        // listener sees any values set on the fragment between posting and running.
        ConnectDialogFragment dialogFragment = this.owner;
        ConnectDialogFragment.ConnectCommand connectCommand = dialogFragment.command;
        DeviceInfo deviceInfo = dialogFragment.deviceInfo;
        GtwProfile gtwProfile = dialogFragment.gtwProfile;
        DeviceSettings deviceSettings = this.device;

        this.listener.onConnectResult(connectCommand, deviceInfo,
                gtwProfile, deviceSettings);
    }
}
