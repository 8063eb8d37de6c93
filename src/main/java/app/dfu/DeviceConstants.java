package app.dfu;

import android.text.TextUtils;

/**
 * Container for a MAC address list, a value list and a firmware package.
 */
public final class DeviceConstants {
    public final String[] macAddresses;
    public final int[] values;
    public FirmwarePackage profile;

    public DeviceConstants(FirmwarePackage firmware) {
        // The second entries of both arrays stay null and 0.
        macAddresses = new String[]{"00:18:8C:56:34:12", null};
        values = new int[]{0x44332211, 0};
        profile = firmware;
        // The condition is always true on a constant non-empty string, so this assignment repeats
        // the one above.
        if (!TextUtils.isEmpty("00:18:8C:56:34:12")) {
            macAddresses[0] = "00:18:8C:56:34:12";
        }
        values[0] = (int)0x44332211L;
    }
}
