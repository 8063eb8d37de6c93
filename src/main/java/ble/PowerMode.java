/*
 * Scan power levels mapped to ScanSettings scan modes; AUTO carries -1, which matches none of
 * those modes.
 */
package ble;

import android.bluetooth.le.ScanSettings;

public enum PowerMode {
    AUTO(-1),
    LOW_POWER(ScanSettings.SCAN_MODE_LOW_POWER),
    MEDIUM_POWER(ScanSettings.SCAN_MODE_BALANCED),
    HIGH_POWER(ScanSettings.SCAN_MODE_LOW_LATENCY);
    
    public final int value;

    PowerMode(int modeValue) {
        this.value = modeValue;
    }
}
