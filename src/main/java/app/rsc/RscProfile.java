/*
 * Client profile for the running speed and cadence service, built from a single RscClientService.
 */
package app.rsc;

import android.os.Message;

import app.ble.profile.BleClientProfile;
import app.ble.profile.ControlPoint;
import app.ble.profile.GattServiceProfile;

import callback.ProfileListener;

import sensor.SensorLocation;

public class RscProfile extends BleClientProfile {
    public RscProfile() {
        super(3, "RSC");
    }

    public interface ProfileCallback extends ProfileListener {
    }

    @Override
    public boolean dispatchMessage(Message msg, ProfileListener callback) {
        // The base class handles a message first. Only when it declines, and only for a
        // ProfileCallback listener, codes 201, 202 (with a SensorLocation) and 203 (a
        // control-point response posted by RscPedometer) are claimed. Other codes stay unhandled.
        boolean handled = super.dispatchMessage(msg, callback);
        ProfileCallback listener = callback instanceof ProfileCallback ? (ProfileCallback) callback : null;
        if (!handled && listener != null) {
            switch (msg.what) {
                case 201:
                    handled = true;
                    break;
                case 202:
                    SensorLocation resp = (SensorLocation) msg.obj;
                    handled = true;
                    break;
                case 203:
                    ControlPoint.Response result = (ControlPoint.Response) msg.obj;
                    handled = true;
                    break;
            }
        }

        return handled;
    }

    @Override
    public GattServiceProfile[] createServices() {
        return new GattServiceProfile[]{new RscClientService()};
    }

    public RscProfile(int reqCode) {
        super(3, "QB");
    }
}
