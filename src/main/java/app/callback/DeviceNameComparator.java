/*
 * Orders DeviceInfo2 objects by display name with String.compareTo, so the ordering is
 * case-sensitive.
 */
package app.callback;

import java.util.Comparator;

import app.device.DeviceInfo2;

public final class DeviceNameComparator implements Comparator<DeviceInfo2> {
    @Override
    public int compare(DeviceInfo2 device1, DeviceInfo2 device2) {
        return device1.getDisplayName().compareTo(device2.getDisplayName());
    }
}
