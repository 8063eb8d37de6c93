package app.pedometer;

import app.ble.profile.GattServiceProfile;
import app.rsc.RscProfile;

/**
 * The QB profile ("QB", with the battery and device information services): its QbClientService
 * runs the pedometer roles over the RSC service. DeviceManager.clearAll and CallbackMessageHandler
 * (kind 1) tell it apart by this type.
 */
public class QbClientHandler extends RscProfile {
    public QbClientHandler() {
        super(0);
    }

    @Override
    public GattServiceProfile[] createServices() {
        return new GattServiceProfile[] {new QbClientService()};
    }
}
