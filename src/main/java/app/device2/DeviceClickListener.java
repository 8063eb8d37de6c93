/*
 * Holds the device list dialog as the adapter's device click listener and declares no methods
 * beyond its constructor.
 */
package app.device2;

import app.callback.ConnectDeviceAdapter;

public final class DeviceClickListener implements ConnectDeviceAdapter.OnDeviceClickListener {
    public final DeviceListDialogFragment owner;

    public DeviceClickListener(DeviceListDialogFragment owner) {
        this.owner = owner;
    }

}
