/*
 * Decides per device whether a scan result is kept; BaseScanner passes "" for an unnamed device.
 */
package ble;

public interface ScanFilter2 {
    boolean matches(String name, String address, AdvertisementData data);
}
