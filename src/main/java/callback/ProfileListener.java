package callback;

import java.util.UUID;

import app.ble.profile.BleClientProfile;
import ble.BleDevice;
import ble.ConnectionState;
import ble.DeviceInfo;

/**
 * Events of a BleClientProfile, delivered on its handler (BleClientProfile.dispatchMessage);
 * a listener overrides the ones it needs.
 */
public interface ProfileListener {
    /** Link state of the profile's device, with the GATT status. */
    default void onConnectionStateChange(BleClientProfile profile, BleDevice device, ConnectionState state, int status) {}

    /** Device Information read from the device. */
    default void onDeviceInfoUpdated(BleClientProfile profile, DeviceInfo info) {}

    /** Notify/indicate switched on or off for a characteristic. */
    default void onSetNotificationEnabled(BleClientProfile profile, UUID uuid, boolean enabled, int status) {}

    /** A value that a service of the profile forwarded. */
    default void onDataUpdated(BleClientProfile profile, UUID uuid, Object data) {}

    /** Battery level in percent. */
    default void onBatteryUpdated(BleClientProfile profile, int level) {}

    /** The profile (or one of its roles) is ready to use, or failed with the status. */
    default void onProfileReady(BleClientProfile profile, Object role, int status) {}
}
