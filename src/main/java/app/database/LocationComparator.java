/*
 * Comparator whose fixed kind selects what and how to order. Kind 0 sorts Waypoints by time,
 * oldest first. Kind 1 sorts them newest first. Kind 2 sorts Tracks by start time. Kind 3 compares
 * Waypoint times in whole seconds. Any other kind orders Targets by address.
 */
package app.database;

import app.dralania.DeviceSettings;
import app.pedometer.AddressConverter;

import java.util.Comparator;

public final class LocationComparator implements Comparator {
    public LocationComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object obj0, Object obj1) {
        int mode = this.kind;
        switch (mode) {
            case 0: {
                Waypoint waypoint0 = (Waypoint) obj0;
                Waypoint waypoint1 = (Waypoint) obj1;
                // The long difference is reduced to its sign rather than cast, so large gaps
                // cannot wrap the int result.
                long delta = waypoint0.getTime() - waypoint1.getTime();
                return delta == 0 ? 0 : delta >= 0 ?1 : -1;
            }
            case 1: {
                Waypoint waypoint00 = (Waypoint) obj0;
                Waypoint waypoint10 = (Waypoint) obj1;
                long delta0 = waypoint00.getTime() - waypoint10.getTime();
                // Same test with the signs swapped, giving newest-first order.
                return delta0 == 0 ? 0 : delta0 < 0 ?1 : -1;
            }
            case 2: {
                Track track0 = (Track) obj0;
                Track track1 = (Track) obj1;
                long delta1 = track0.getStartTime() - track1.getStartTime();
                return delta1 == 0 ? 0 : delta1 >= 0 ?1 : -1;
            }
            case 3: {
                Waypoint location0 = (Waypoint) obj0;
                Waypoint location1 = (Waypoint) obj1;
                // Integer division truncates, so times 5500 and 5000 differ by 500 ms, give 0, and
                // compare as equal.
                return (int) ((location0.getTime() - location1.getTime()) / 1000);
            }
            default: {
                DeviceSettings.Target addr0 = (DeviceSettings.Target) obj0;
                DeviceSettings.Target addr1 = (DeviceSettings.Target) obj1;
                // Only the low 32 bits of each converted address are compared, as unsigned values.
                // Addresses that agree in those bits compare equal.
                return Long.compare(AddressConverter.macToLong(addr0.btAddr) & 0xFFFFFFFFL, 0xFFFFFFFFL & AddressConverter.macToLong(addr1.btAddr));
            }
        }
    }

    public final int kind;
}
