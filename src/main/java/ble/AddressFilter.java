package ble;

import java.util.List;

/**
 * Scan filter that keeps the devices whose address is in the list (case ignored); used by the
 * scan that looks up the devices a pending connect waits for.
 */
public final class AddressFilter implements ScanFilter2 {
    public final List<String> addresses;

    public AddressFilter(List<String> addresses) {
        this.addresses = addresses;
    }

    @Override
    public final boolean matches(String name, String address, AdvertisementData data) {
        for (String wanted : addresses) {
            if (wanted.equalsIgnoreCase(address)) {
                return true;
            }
        }
        return false;
    }
}
