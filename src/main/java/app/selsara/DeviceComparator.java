/*
 * Orders devices for the list. Devices with a last-scan age of zero or more come before those with
 * a negative age, and within each group names are compared with String.compareTo, so case matters.
 * For example, age 5 "Zed" sorts before age -1 "Alpha", while two devices with age 3 named "beta"
 * and "Beta" put "Beta" first. Every comparison also writes a log line.
 */
package app.selsara;

import app.device.DeviceInfo2;
import log.Logger;

import java.util.Comparator;

public record DeviceComparator() implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {

        // The raw Comparator casts both arguments, so it only works on lists of DeviceInfo2.
        DeviceInfo2 item1 = (DeviceInfo2) o1;
        DeviceInfo2 item2 = (DeviceInfo2) o2;
        int compare;

        // In a mixed pair the device with the non-negative age comes first, regardless of name.
        if (item1.getLastScanAge() >= 0 && item2.getLastScanAge() < 0) {
            compare = -1;
            Logger.print("item1: " + item1.getLastScanAge() + " name:" + item1.getDisplayName() +
                    " item2:" + item2.getLastScanAge() + " name:" + item2.getDisplayName() +
                    " => 1", "b");

        } else if (item1.getLastScanAge() < 0 && item2.getLastScanAge() >= 0) {
            compare = 1;
            Logger.print("item1: " + item1.getLastScanAge() + " name:" + item1.getDisplayName() +
                    " item2:" + item2.getLastScanAge() + " name:" + item2.getDisplayName() +
                    " => -1", "b");
        } else if (item1.getLastScanAge() >= 0 && item2.getLastScanAge() >= 0) {

            compare = item1.getDisplayName().compareTo(item2.getDisplayName());
            Logger.print("item1: " + item1.getLastScanAge() + " name:" + item1.getDisplayName() +
                    " item2:" + item2.getLastScanAge() + " name:" + item2.getDisplayName() +
                    " => " + compare, "b");

        } else {
            Logger.print("item1: " + item1.getLastScanAge() + " name:" + item1.getDisplayName() +
                    " item2:" + item2.getLastScanAge() + " name:" + item2.getDisplayName() +
                    " => -1", "b");
            compare = item1.getDisplayName().compareTo(item2.getDisplayName());
        }

        return compare;

    }
}
