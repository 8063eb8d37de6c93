/*
 * Orders scanned DeviceInfo objects by display name with String.compareTo, so the ordering is
 * case-sensitive.
 */
package app.callback;

import java.util.Comparator;

import app.device.DeviceInfo;

public final class ScanDeviceNameComparator implements Comparator<DeviceInfo> {
    @Override
    public int compare(DeviceInfo device1, DeviceInfo device2) {
        return (device1.getDisplayName()).compareTo(device2.getDisplayName());
    }
}
