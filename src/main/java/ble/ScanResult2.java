/*
 * One scan hit, holding the device, its signal strength and the parsed advertisement.
 */
package ble;

import java.util.Locale;

public final class ScanResult2 {
    public final BleDevice device;
    public final int rssi;
    public final AdvertisementData record;

    public ScanResult2(BleDevice device, int rssi, AdvertisementData record) {
        this.device = device;
        // An RSSI outside -127..126 is stored as 127, so both -130 and 127 become 127.
        this.rssi = rssi >= -127 && rssi <= 126 ? rssi : 127;
        this.record = record;
    }

    @Override
    public final String toString() {
        return String.format(Locale.US, "%s {device=%s, rssi=%d, record=%s}", ScanResult2.class.getSimpleName(), (device), Integer.valueOf(rssi), record);
    }
}
