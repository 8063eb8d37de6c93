/*
 * Predicate whose test is chosen by kind: 0 matches a DeviceInfo with deviceType 13, 1 and 2 match
 * an empty or non-empty Track, and any other value checks a DeviceSettings.Target address.
 */
package device.store;

import java.util.function.Predicate;

import app.database.Track;
import app.device.DeviceInfo;
import app.dralania.DeviceSettings;

public final class DeviceFilter implements Predicate {
    public final int kind;

    public DeviceFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean test(Object obj) {
        // The cast depends on kind, so the wrong element type throws ClassCastException.
        switch (kind) {
            case 0:
                return ((DeviceInfo) obj).deviceType == 13;
            case 1:
                return ((Track) obj).isEmpty();
            case 2:
                return !((Track) obj).isEmpty();
            default:
                return ((DeviceSettings.Target) obj).hasValidAddress();
        }
    }
}
