/*
 * Deferred hand-off of a connect result. When run, it passes the dialog's command, device info and
 * DFU feature, read at that moment rather than at construction, plus the stored settings to the
 * listener's onConnectResult.
 */
package app.device2;

import app.dfu.TrackerSettings;

public final class DeviceSessionStarter implements Runnable {
    public final ConnectDialogFragment.ConnectDialogListener callback;
    public final ConnectDialogFragment owner;
    public final TrackerSettings request;

    @Override
    public final void run() {
        this.callback.onConnectResult(this.owner.command, this.owner.deviceInfo, this.owner.dfuFeature, this.request);
    }

    public DeviceSessionStarter(ConnectDialogFragment connectDialogFragment, ConnectDialogFragment.ConnectDialogListener listener, TrackerSettings deviceRequest) {
        this.owner = connectDialogFragment;
        this.callback = listener;
        this.request = deviceRequest;
    }
}
