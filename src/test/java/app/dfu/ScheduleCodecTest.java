package app.dfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.pelvador.qbsdk.blekit.profile.client.zaldeza.GtModel;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScheduleCodecTest {

    // The 234-byte block of GT120B/GT600B: a schedule period in local time (UTC+8) is stored in
    // the device's UTC bitmap and comes back at its start; the other fields survive the round trip.
    @Test
    public void settingsBlockRoundTrip() {
        TrackerSettings settings = ScheduleCodec.defaultSettings(GtModel.GT120B);
        settings.logInterval = 10;
        settings.ledEnabled = false;
        settings.aliasName = "Bike";
        settings.smartTracking.enabled = true;
        settings.smartTracking.velocity = 2778;
        settings.smartTracking.interval = 5;
        TrackerSettings.Schedule schedule = settings.schedule;
        schedule.enabled = true;
        schedule.tzOffset = 8 * 3600;
        schedule.startTimeDST = false;
        schedule.startTime = new Date(1715767200000L);
        schedule.addPeriod(2, new TrackerSettings.Period(1, 8 * 60 + 30, 90, null, null));

        byte[][] block = ScheduleCodec.buildPayload(settings, GtModel.GT120B, "1.2.230101");
        assertEquals(234, block[0].length);
        // 08:30 local is 00:30 UTC: quarter hours 2..7 of day 2 (bitmap at 48, 12 bytes a day)
        assertEquals((byte) 0xFC, block[0][48 + 2 * 12]);
        assertEquals(0, block[0][48 + 2 * 12 + 1]);

        TrackerSettings read = ScheduleCodec.parseSettings(block, GtModel.GT120B);
        assertEquals(10, read.logInterval);
        assertFalse(read.ledEnabled);
        assertEquals("Bike", read.aliasName);
        assertEquals(2778, read.smartTracking.velocity);
        assertEquals(5, read.smartTracking.interval);
        assertEquals(1715767200000L, read.schedule.startTime.getTime());
        TrackerSettings.Period[] day = read.schedule.getDayPeriods(2);
        assertEquals(1, day.length);
        assertEquals(8 * 60 + 30, day[0].start);
        assertEquals(90, day[0].duration);
    }

    // G2S/G6S: each quarter hour of a schedule keeps its own log interval in the 4036-byte table,
    // and the decoded quarter hours join into one period at the stored start.
    @Test
    public void g2sScheduleKeepsStartAndInterval() {
        TrackerSettings settings = ScheduleCodec.defaultSettings(GtModel.G2S);
        settings.logInterval = 600;
        settings.schedule.enabled = true;
        settings.schedule.tzOffset = 0;
        settings.schedule.startTimeDST = false;
        settings.schedule.addPeriod(0, new TrackerSettings.Period(1, 60, 30, new TrackerSettings.Interval(120), null));

        byte[][] blocks = ScheduleCodec.buildPayload(settings, GtModel.G2S, "1.2.230101");
        TrackerSettings read = ScheduleCodec.parseSettings(blocks, GtModel.G2S);

        assertEquals(600, read.logInterval);
        TrackerSettings.Period[] day = read.schedule.getDayPeriods(0);
        assertEquals(1, day.length);
        assertEquals(60, day[0].start);
        assertEquals(30, day[0].duration);
        assertEquals(120, day[0].interval.value);
    }
}
