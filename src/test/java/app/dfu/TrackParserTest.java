package app.dfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.database.Waypoint;
import app.pedometer.AddressConverter;

import com.pelvador.qbsdk.blekit.profile.client.zaldeza.GtModel;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackParserTest {

    // A 128-byte track block (type 12) holds four 30-byte records from offset 8; blank records
    // are skipped, the others become waypoints with UTC time, position, altitude and speed, and a
    // record flagged as a track start opens a new session.
    @Test
    public void trackBlockBecomesWaypoints() {
        byte[] block = new byte[128];
        Arrays.fill(block, (byte) 0xFF);
        AddressConverter.write(12, 2, block, 0);
        record(block, 8, 0x01, 15, 10, 30, 15000, 250330000, 1215654000, 1250, 150);
        record(block, 68, 0x00, 15, 10, 31, 0, -338688000, 1512093000, -325, 400);

        ArrayList out = new ArrayList();
        long[] session = {4};
        TrackParser.parseRecords(GtModel.GT120B, out, block, 8, null, new ArrayList(), session, new int[1]);

        assertEquals(2, out.size());
        Waypoint first = (Waypoint) out.get(0);
        Waypoint second = (Waypoint) out.get(1);
        assertEquals(1715769015000L, first.getTime()); // 2024-05-15 10:30:15 UTC
        assertEquals(25.033, first.getLatitude(), 1e-9);
        assertEquals(121.5654, first.getLongitude(), 1e-9);
        assertEquals(12.5, first.getAltitude(), 1e-9);
        assertEquals(1.5f, first.getSpeed(), 1e-6f);
        assertEquals(9, first.satellites);
        assertEquals(1715769060000L, second.getTime());
        assertEquals(-33.8688, second.getLatitude(), 1e-9);
        assertEquals(151.2093, second.getLongitude(), 1e-9);
        assertEquals(-3.25, second.getAltitude(), 1e-9);
        assertEquals(4.0f, second.getSpeed(), 1e-6f);
        assertEquals(5, first.sessionId);
        assertEquals(5, second.sessionId);
        assertTrue(second.distance > 0);
    }

    // One 30-byte record of 2024-05 at the given day, hour, minute and milliseconds.
    private static void record(byte[] b, int at, int flags, int day, int hour, int minute, int millis,
                               int lat, int lon, int alt, int speed) {
        b[at] = (byte) flags;
        b[at + 1] = (byte) 0x97; // 9 satellites, 7 with CN > 22
        b[at + 2] = 24;
        b[at + 3] = 5;
        b[at + 4] = (byte) (day << 3 | hour >> 2);
        b[at + 5] = (byte) ((hour & 3) << 6 | minute);
        AddressConverter.write(millis, 2, b, at + 6);
        AddressConverter.write(12, 2, b, at + 8);
        AddressConverter.write(0, 4, b, at + 10);
        AddressConverter.write(lat, 4, b, at + 14);
        AddressConverter.write(lon, 4, b, at + 18);
        AddressConverter.write(alt, 4, b, at + 22);
        AddressConverter.write(speed, 2, b, at + 26);
        AddressConverter.write(9000, 2, b, at + 28);
    }
}
