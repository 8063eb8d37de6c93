package app.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import app.ble.profile.BleClientProfile;
import app.ble.profile.GattServiceProfile;
import app.pedometer.AddressConverter;
import app.state.BleManagerHolder;
import app.support.TimeZoneHelper;
import ble.BleUuids;
import ble.DeviceModel;
import standin.StandInDevice;
import standin.StandInTracker;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClockSyncTest {
    @After
    public void tearDown() {
        BleManagerHolder.manager.destroy();
    }

    /** A time-zone change reaches the BLE manager's receiver, which sends the time to the connected tracker (command 21). */
    @Test
    public void clockChangeSendsTimeToConnectedTracker() {
        Context context = RuntimeEnvironment.getApplication();
        StandInTracker tracker = StandInTracker.install(context, "GT600B", "00:18:8C:72:00:05");
        BleClientProfile profile = new BleClientProfile(1, "GTR") {
            @Override
            public GattServiceProfile[] createServices() {
                return new GattServiceProfile[] {new GattServiceProfile(BleUuids.SERVICE_UUID_F) {}};
            }
        };
        tracker.connectProfile(profile, DeviceModel.GT600B);
        assertNull(tracker.lastFrame(21));

        context.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        StandInDevice.runFor(Duration.ofMillis(500));
        byte[] frame = tracker.lastFrame(21);
        assertEquals(18, frame.length);
        long utcMicros = AddressConverter.readUInt32(6, frame) | (long) AddressConverter.readInt32(10, frame) << 32;
        long sent = utcMicros / 1000L;
        assertTrue(Math.abs(System.currentTimeMillis() - sent) < 5000);
        assertEquals(TimeZoneHelper.toLocalTime(sent) / 1000L, AddressConverter.readUInt32(14, frame));
    }
}
