package app.device2;

import app.ble.profile.ResultCallback;
import app.dfu.TrackerSettings;
import app.dralania.DeviceSettings;
import app.dralania.GtwProfile;
import app.dralania.RouteCallback;
import log.Logger;

/**
 * Posts a route request on the profile's session; assumes gtwProfile is set when this runs. The
 * settings read (CallbackDispatcher kind 3) go to the device's preferences file, and the dialog
 * is done.
 */
public final class RequestRunnable implements Runnable, ResultCallback {
    public final ConnectDialogFragment owner;

    public RequestRunnable(ConnectDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        GtwProfile d = this.owner.gtwProfile;
        d.getSession().readDeviceSettings(new RouteCallback(1, this, d));
    }

    @Override
    public final void onResult(long time, byte[] data, Object result, int status) {
        Logger.log("getDeviceSettings: " + status, "e");
        final ConnectDialogFragment connectDialogFragment = this.owner;
        if (status == 0) {
            DeviceSettings deviceSettings = (DeviceSettings) result;
            if ((Object) deviceSettings instanceof TrackerSettings) {
                connectDialogFragment.applyTrackerSettings((TrackerSettings) (Object) deviceSettings);
            } else if (deviceSettings instanceof DeviceSettings) {
                connectDialogFragment.applyGatewaySettings(deviceSettings);
            }
            connectDialogFragment.updateState(13);
            connectDialogFragment.refreshUi();
            connectDialogFragment.progressBar.setProgress(100);
        } else {
            connectDialogFragment.updateState(-1);
        }
    }
}
