/*
 * Shifts a UTC millisecond time by the default zone's offset at that instant.
 */
package app.support;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class TimeZoneHelper {

    public static final TimeZone
            UTC = TimeZone.getTimeZone("UTC");

    // ISO 8601 in UTC, e.g. 2024-05-01T12:30:00Z, as GPX metadata times are written
    public static String formatTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(UTC);
        return format.format(date);
    }

    public static long toLocalTime(long utcTime) {
        TimeZone tz=TimeZone.getDefault();
        int offset=UTC.getOffset(utcTime), curDstOffset=tz.getOffset(utcTime);
        // UTC's offset is 0, so this reduces to the zone's own offset, e.g. +3600000 for one hour
        // east.
        offset = offset>=0 ?-(offset+((curDstOffset>0)?-curDstOffset :Math.abs(curDstOffset))) :((curDstOffset<=0)?-Math.abs(curDstOffset) :curDstOffset)+Math.abs(offset);

        return utcTime+offset;
    }
}
