/*
 * Holds the RSC pedometer that a control-point listener is bound to; it has no behaviour beyond
 * storing that device.
 */
package sensor;

import app.ble.profile.ControlPoint;
import app.rsc.RscPedometer;

public final class ConnectionCallback implements ControlPoint.Listener {

    public final RscPedometer device;

    public ConnectionCallback(RscPedometer device) {
        this.device = device;
    }
}
