package actions;

import app.device.DeviceInfo;

import java.util.Comparator;

/**
 * Orders the home list: devices seen by the current scan first, then by display name.
 */
public final class DeviceComparator implements Comparator<DeviceInfo> {
    @Override
    public int compare(DeviceInfo item1, DeviceInfo item2) {
        boolean seen1 = item1.getScanAgeSeconds() >= 0;
        boolean seen2 = item2.getScanAgeSeconds() >= 0;
        if (seen1 != seen2) {
            return seen1 ? -1 : 1;
        }
        return item1.getDisplayName().compareTo(item2.getDisplayName());
    }
}
