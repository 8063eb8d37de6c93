/*
 * Decodes one 120-byte block of four 30-byte track records into Waypoint objects, which it appends
 * to out. The class also serves as a RecordHeader that carries a small item list. For each record
 * it unpacks date, time, position, speed, bearing, accuracy, satellite counts and battery. Blank
 * records are skipped, and invalid ones only hand their tag bits on. State crosses calls through
 * the caller's one-element arrays: pendingFlags carries tags from invalid records to the next
 * valid one, and sessionId counts sessions. Calls for consecutive blocks must therefore share both
 * arrays, and prev must be the last waypoint produced.
 */
package app.dfu;

import com.pelvador.qbsdk.blekit.profile.client.zaldeza.GtModel;

import app.database.Waypoint;
import app.pedometer.AddressConverter;

import app.support.TimeZoneHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class TrackParser extends RecordHeader {

    public static void parseRecords(GtModel model, ArrayList out, byte[] data, int offset, Waypoint prev, ArrayList errList, long[] sessionId, int[] pendingFlags) {
        // A block with fewer than 120 bytes left from offset is dropped whole; only the 120 bytes
        // from offset are read.
        if(data.length - offset < 120)
            return;

        int dataEnd = offset + 120;

        // The block holds 30-byte records
        while(dataEnd - offset >= 30){
            int fuel = data[offset++] & 0xFF;
            int sats = data[offset++] & 0xFF;
            int y0 = data[offset++] & 0xFF;     // Year - 2000
            int flen = y0 + 2000;
            int y1 = data[offset++] & 0xFF;     // Month 1~12
            int mon = y1 & 0x0F;
            // For G2S and G6S only, battery comes from the month byte's high nibble in steps of
            // 10, capped at 100: nibble 7 gives 70, nibble 12 gives 100; other models get -1.
            int bat = model == GtModel.G2S || model == GtModel.G6S? Math.min((y1 >> 4) * 10, 100): -1;
            // An all-0xFF header or a fuel byte with bit 0x80 skips the remaining 26 bytes of the
            // record.
            if(fuel == 0xFF && sats == 0xFF && y0 == 0xFF && y1 == 0xFF || (fuel & 0x80) != 0){
                offset += 26;
                continue;
            }
            int day = data[offset++] & 0xFF;    // Day 1~31, upper 5 bits
            int hour0 = data[offset++] & 0xFF;
            // Hour spans two bytes. The day byte's low 3 bits are hour bits 4..2, and the next
            // byte's top 2 bits are bits 1..0. Example: 0x52 then 0x8F give day 10, hour 8|2 = 10,
            // minute 15.
            int hour = (day & 0x07) << 2;
            hour |= hour0 >> 6 & 0x03;
            day = day >> 3 & 0x1F;
            int min = hour0 & 0x3F;
            // The field holds milliseconds, and integer division keeps whole seconds, so 12345
            // gives second 12.
            int msec = AddressConverter.readInt16(offset, data);
            int sec = msec / 1000;
            offset += 2;
            float accracy = AddressConverter.readInt16(offset, data) / 10.0f;
            offset += 2;
            offset += 4;
            // The satellite byte packs two counts: the high nibble goes to satellites, the low
            // nibble to qcnSatellites.
            int signal = sats >> 4 & 0x0F;
            sats &= 0x0F;
            // Degrees are scaled by 1e7, so 473977412 becomes 47.3977412; altitude, speed and
            // bearing use 100 and accuracy 10.
            double lat = AddressConverter.readInt32(offset, data) / 10000000.0;
            offset += 4;
            double lon = AddressConverter.readInt32(offset, data) / 10000000.0;
            offset += 4;
            double alt = AddressConverter.readInt32(offset, data) / 100.0;
            offset += 4;
            float speed = AddressConverter.readInt16(offset, data) / 100.0f;
            offset += 2;
            float direction = AddressConverter.readInt16(offset, data) / 100.0f;
            offset += 2;
            int typeFlags = fuel & 0x0F;

            int tags = 0;
            // The low fuel nibble maps to one tag: 1→0x01, 2→0x02, 5→0x04, 6→0x08, 3→0x10; type 4
            // marks the record invalid below, and other values give no tag.
            tags |= 0x01 * (typeFlags == 1? 1: 0);
            tags |= 0x02 * (typeFlags == 2? 1: 0);
            tags |= 0x04 * (typeFlags == 5? 1: 0);
            tags |= 0x08 * (typeFlags == 6? 1: 0);
            tags |= 0x10 * (typeFlags == 3? 1: 0);
            // An invalid record adds no waypoint. Its tags are either carried forward or attached
            // to an earlier point.
            if((fuel & 0xF0 & 0x40) != 0 || typeFlags == 4
                    || (flen < 2021 || mon < 1 || mon > 12
                        || day < 1 || day > 31 || hour < 0 || hour > 23
                        || min < 0 || min > 59 || sec < 0 || sec > 59)
                    || (lat == 0 && lon == 0) || lat < -90 || lat > 90 || lon < -180 || lon > 180
                    || direction < 0 || direction >= 360){
                // Tags 0x01, 0x04 and 0x10 wait in pendingFlags for the next valid record.
                pendingFlags[0] |= tags & 0x01;
                pendingFlags[0] |= tags & 0x04;
                pendingFlags[0] |= tags & 0x10;
                // A pending 0x01 cancels against a 0x02 from an invalid record, and 0x04 against
                // 0x08. A 0x02 also clears a pending 0x10 but keeps its own bit.
                if((pendingFlags[0] & 0x01) != 0 && (tags & 0x02) != 0){
                    pendingFlags[0] &= ~0x01;
                    tags &= ~0x02;
                }
                if((pendingFlags[0] & 0x04) != 0 && (tags & 0x08) != 0){
                    pendingFlags[0] &= ~0x04;
                    tags &= ~0x08;
                }
                if((pendingFlags[0] & 0x10) != 0 && (tags & 0x02) != 0){
                    pendingFlags[0] &= ~0x10;
                }
                // Only 0x02 and 0x08 remain. They go onto prev, or else onto the last error entry,
                // and errList gains that waypoint only if no entry shares its time.
                tags &= 0x0A;
                if(tags != 0 && errList != null){
                    Waypoint wp = null;
                    if(prev != null)
                        wp = prev;
                    else if(errList.size() != 0)
                        wp = (Waypoint) errList.get(errList.size() - 1);

                    if(wp != null){
                        wp.flags |= tags;
                        boolean exists = false;
                        for(Object item : errList){
                            if(((Waypoint) item).getTime() == wp.getTime()){
                                exists = true;
                                break;
                            }
                        }
                        if(!exists)
                            errList.add(wp);
                    }
                }
                continue;
            }
            // A valid record takes on the pending tags, so a start tag from an invalid record
            // lands on the first valid one.
            tags |= pendingFlags[0];
            // Points flagged 0x01 or 0x04 get no distance from the previous point
            if((tags & 5) != 0)
                prev = null;

            Waypoint curr = new Waypoint();
            curr.flags = tags;
            long waypointTime = -1;
            // Time is built in UTC from the checked fields. Calendar is lenient by default, so day
            // 31 in a 30-day month rolls into the next month. If anything throws, the time stays
            // -1.
            try {
                Calendar c = Calendar.getInstance(TimeZoneHelper.UTC);
                c.set(Calendar.YEAR, flen);
                c.set(Calendar.MONTH, mon - 1);
                c.set(Calendar.DAY_OF_MONTH, day);
                c.set(Calendar.HOUR_OF_DAY, hour);
                c.set(Calendar.MINUTE, min);
                c.set(Calendar.SECOND, sec);
                c.set(Calendar.MILLISECOND, 0);
                waypointTime = c.getTimeInMillis();
            }catch(Exception e){

            }
            curr.setTime(waypointTime);
            curr.setLatitude(lat);
            curr.setLongitude(lon);
            curr.setAltitude(alt);
            curr.setSpeed(speed);
            curr.setBearing(direction);
            curr.setAccuracy(accracy);
            curr.satellites = (short) signal;
            curr.qcnSatellites = (short) sats;
            curr.battery = (short) bat;
            if(prev != null)
                curr.distance = prev.distanceTo(curr);

            // Each point tagged 0x01 or 0x04 opens a new session number, which later calls see
            // through sessionId[0].
            if((curr.flags & 5) != 0)
                sessionId[0]++;
            curr.sessionId = sessionId[0];
            prev = curr;
            out.add(curr);

            // A valid point uses up the pending tags.
            pendingFlags[0] = 0;
        }
    }

    public final ArrayList items;

    public TrackParser(RecordHeader.HeaderFields header){
        super(header);
        items = new ArrayList<>(4);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "{%s, items=%d}", super.toString(), items.size());
    }
}
