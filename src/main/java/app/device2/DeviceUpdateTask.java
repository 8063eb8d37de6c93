/*
 * Passes a connect result to a ConnectDialogListener: run reads the dialog fragment's command,
 * deviceInfo and dfuFeature and adds the TrackerSettings given at construction, using the
 * onConnectResult form that takes a ZaldezaDfuFeature.
 */
package app.device2;

import app.dfu.ZaldezaDfuFeature;
import app.dfu.TrackerSettings;
import app.device.DeviceInfo;

public final class DeviceUpdateTask implements Runnable {
    public final ConnectDialogFragment owner;
    public final ConnectDialogFragment.ConnectDialogListener listener;
    public final TrackerSettings device;

    public DeviceUpdateTask(ConnectDialogFragment owner, ConnectDialogFragment.ConnectDialogListener listener, TrackerSettings device) {
        this.owner = owner;
        this.listener = listener;
        this.device = device;
    }

    @Override
    public final void run() {
        ConnectDialogFragment dialogFragment = this.owner;
        // These values are read when run executes, so values set on the fragment after posting are
        // the ones delivered.
        ConnectDialogFragment.ConnectCommand connectCommand = dialogFragment.command;
        DeviceInfo deviceInfo = dialogFragment.deviceInfo;
        ZaldezaDfuFeature dfuFeature = dialogFragment.dfuFeature;
        TrackerSettings settings = this.device;
        this.listener.onConnectResult(connectCommand, deviceInfo, dfuFeature, settings);
    }
}
