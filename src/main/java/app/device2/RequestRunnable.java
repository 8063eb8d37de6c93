package app.device2;

import app.callback.CallbackDispatcher;
import app.dralania.GtwProfile;
import app.dralania.RouteCallback;

/**
 * Posts a route request on the profile's session; assumes gtwProfile is set when this runs.
 */
public final class RequestRunnable implements Runnable {
    public final ConnectDialogFragment owner;

    public RequestRunnable(ConnectDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        GtwProfile d = this.owner.gtwProfile;
        CallbackDispatcher callback = new CallbackDispatcher(3, this);
        d.getSession().readDeviceSettings(new RouteCallback(1, callback, d));
    }

}
