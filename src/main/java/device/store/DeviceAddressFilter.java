/*
 * Matches objects against the stored gateway's Bluetooth address, ignoring case; the constructor's
 * kind decides whether tested objects are read as gateway or device records.
 */
package device.store;

import java.util.function.Predicate;

import app.device.DeviceInfo;
import app.device.DeviceInfo2;
import app.selsara.SelsaRaFragment;

public final class DeviceAddressFilter implements Predicate {
    public final int kind;
    public final DeviceInfo2 gateway;

    public DeviceAddressFilter(DeviceInfo2 gateway, int kind) {
        this.kind = kind;
        this.gateway = gateway;
    }

    @Override
    public final boolean test(Object obj) {
        // Nonzero kind casts to DeviceInfo2 and compares btAddress, while zero casts to DeviceInfo
        // and compares address; an object of the other type throws ClassCastException.
        if (kind != 0) {
            DeviceInfo2 gatewayInfo = (DeviceInfo2) obj;
            return gatewayInfo.btAddress.equalsIgnoreCase(gateway.btAddress);
        } else {
            DeviceInfo device = (DeviceInfo) obj;
            return device.address.equalsIgnoreCase(gateway.btAddress);
        }
    }
}
