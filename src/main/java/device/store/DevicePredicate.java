/*
 * Predicate comparing an element's address with target.address, ignoring case, where kind picks
 * the element type. Kinds 1 to 3 take a String, while kind 0 and any other value read btAddress
 * from a DeviceInfo2, so the branches differ only in the cast.
 */
package device.store;

import app.device.DeviceInfo;
import app.device.DeviceInfo2;
import com.pelvador.igotugps.ui.home.HomeViewModel;

import java.util.function.Predicate;

public final class DevicePredicate implements Predicate {
    public final int kind;
    public final DeviceInfo target;

    public DevicePredicate(int kind, DeviceInfo target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean test(Object obj) {
        switch (kind) {
            case 0:
                String deviceAddress = ((DeviceInfo2) obj).btAddress;
                // A null btAddress throws NullPointerException, while a null target.address simply
                // gives false.
                return deviceAddress.equalsIgnoreCase(target.address);
            case 1:
                String address = (String) obj;
                return address.equalsIgnoreCase(target.address);
            case 2:
                String object = (String) obj;
                return object.equalsIgnoreCase(target.address);
            case 3:
                return ((String) obj).equalsIgnoreCase(target.address);
            default:
                DeviceInfo2 gatewayInfo = (DeviceInfo2) obj;
                return gatewayInfo.btAddress.equalsIgnoreCase(target.address);
        }
    }
}
