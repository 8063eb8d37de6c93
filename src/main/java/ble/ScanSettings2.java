/*
 * Settings for one scan: power mode, service UUIDs, a name and address filter, and whether
 * duplicates are reported.
 */
package ble;

import java.util.UUID;

public final class ScanSettings2 {
    public final PowerMode powerMode;
    public final UUID[] serviceUuids;
    public final ScanFilter2 filter;
    public boolean reportDuplicates;

    public ScanSettings2() {
        this(PowerMode.AUTO, null, null);
    }

    public ScanSettings2(PowerMode powerMode, UUID[] serviceUUIDs, ScanFilter2 filter) {
        // reportDuplicates starts true for every instance. A null power mode becomes AUTO, while
        // null UUIDs and a null filter are kept as given.
        this.reportDuplicates = true;
        if (powerMode == null) {
            powerMode = PowerMode.AUTO;
        }
        this.powerMode = powerMode;
        this.serviceUuids = serviceUUIDs;
        this.filter = filter;
    }
}
