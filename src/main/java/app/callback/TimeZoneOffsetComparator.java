/*
 * Orders time-zone ID strings by raw UTC offset from getRawOffset, which is in milliseconds and
 * ignores daylight saving; unrecognised IDs resolve to GMT, and non-String arguments throw
 * ClassCastException.
 */
package app.callback;

import java.util.Comparator;
import java.util.TimeZone;

public final class TimeZoneOffsetComparator implements Comparator {
    @Override
    public final int compare(Object object1, Object object2)
    {
        String id1 = (String)object1;
        String id2 = (String)object2;
        TimeZone tz1 = TimeZone.getTimeZone(id1);
        TimeZone tz2 = TimeZone.getTimeZone(id2);
        int offsetSecs1 = tz1.getRawOffset();
        int offsetSecs2 = tz2.getRawOffset();
        return offsetSecs1 == offsetSecs2 ? 0 : offsetSecs1 < offsetSecs2 ? -1 : 1;
    }
}
