/*
 * Shifts a UTC millisecond time by the default zone's offset at that instant.
 */
package app.support;

import androidx.fragment.app.k_2;

import java.util.TimeZone;

public abstract class TimeZoneHelper extends k_2 {

    public static final TimeZone
            UTC = TimeZone.getTimeZone("UTC");

    public static long toLocalTime(long utcTime) {
        TimeZone tz=TimeZone.getDefault();
        int offset=UTC.getOffset(utcTime), curDstOffset=tz.getOffset(utcTime);
        // UTC's offset is 0, so this reduces to the zone's own offset, e.g. +3600000 for one hour
        // east.
        offset = offset>=0 ?-(offset+((curDstOffset>0)?-curDstOffset :Math.abs(curDstOffset))) :((curDstOffset<=0)?-Math.abs(curDstOffset) :curDstOffset)+Math.abs(offset);

        return utcTime+offset;
    }
}
