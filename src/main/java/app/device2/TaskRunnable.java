/*
 * Runnable that reports a finished connect operation to a ConnectDialogListener. When run, it
 * reads the host fragment's command, device info and gateway profile, and passes them to
 * onConnectResult together with the settings captured at construction.
 */
package app.device2;

import app.device.DeviceInfo;
import app.dralania.DeviceSettings;
import app.dralania.GtwProfile;

public final class TaskRunnable implements Runnable {
    public final ConnectDialogFragment host;
    public final ConnectDialogFragment.ConnectDialogListener callback;
    public final DeviceSettings request;

    public TaskRunnable(ConnectDialogFragment host, ConnectDialogFragment.ConnectDialogListener callback, DeviceSettings request) {
        this.host = host;
        this.callback = callback;
        this.request = request;
    }

    @Override
    public final void run() {
        ConnectDialogFragment.ConnectDialogListener connectDialogListener = this.callback;
        // The host's fields are read when run executes, not when the runnable is built, so changes
        // made before the post runs are reported.
        ConnectDialogFragment.ConnectCommand connectCommand = this.host.command;
        DeviceInfo deviceInfo = this.host.deviceInfo;
        GtwProfile gtwProfile =this. host.gtwProfile;
        DeviceSettings deviceSettings = this. request;
        connectDialogListener.onConnectResult(connectCommand, deviceInfo, gtwProfile, deviceSettings);
    }
}
