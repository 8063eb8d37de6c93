package app.pedometer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.ble.profile.BleClientProfile;
import app.state.BleManagerHolder;
import ble.DeviceModel;
import callback.ProfileListener;
import standin.StandInDevice;
import standin.StandInQb;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.Calendar;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QbClientTest {
    Object readyRole;
    Object data;

    final ProfileListener listener = new ProfileListener() {
        @Override
        public void onProfileReady(BleClientProfile profile, Object role, int status) {
            if (status == 0 && role != null) {
                readyRole = role;
            }
        }

        @Override
        public void onDataUpdated(BleClientProfile profile, UUID uuid, Object value) {
            data = value;
        }
    };

    @After
    public void tearDown() {
        BleManagerHolder.manager.destroy();
    }

    /** The QB profile against a stand-in band: the pedometer role syncs the device parameters, then decodes a step record. */
    @Test
    public void pedometerSyncsParametersAndDecodesSteps() {
        Context context = RuntimeEnvironment.getApplication();
        StandInQb band = StandInQb.install(context, "00:18:8C:36:00:03");
        band.setRuntimeVariables(1, 12, 11, 0x0123456789L);
        QbClientHandler profile = new QbClientHandler();
        profile.listeners.add(new WeakReference<>(listener));
        band.connectProfile(profile, DeviceModel.Q60);

        // runtime variables (0xFFFFFF) and auth random (0xFFFFFE) read, the time and the midnight
        // offset written (command 21), tracker mode 0 (command 4), measurements switched on
        assertEquals(QbRole.RoleType.PEDOMETER, readyRole);
        QbClientService service = (QbClientService) profile.primaryService;
        assertEquals(0, service.syncParams.lowestChangedBit());
        assertEquals(12, service.syncContext.count);
        assertEquals(11, service.syncContext.lastIndex);
        assertEquals(0x0123456789L, service.syncContext.timestamp);
        assertArrayEquals(new byte[] {0, -1, -1, -1}, band.frames.get(0));
        assertArrayEquals(new byte[] {0, -2, -1, -1}, band.frames.get(1));
        byte[] time = band.lastFrame(21);
        Calendar day0 = Calendar.getInstance();
        day0.clear();
        day0.set(2013, Calendar.JANUARY, 1);
        assertEquals(18, time.length);
        assertEquals((System.currentTimeMillis() - day0.getTimeInMillis()) / 86_400_000L + 1, AddressConverter.readInt16(4, time));
        assertEquals(4, band.lastFrame(4).length);
        assertTrue(band.notifying());

        band.sendSteps(4321, 0x0305, 150, 57);
        StandInDevice.runFor(Duration.ofMillis(200));
        QbMeasure steps = (QbMeasure) data;
        assertEquals(4321, steps.steps);
        assertEquals(150_000, steps.calories);
        assertEquals(5.7f, steps.uvIndex, 1e-6);
        assertEquals(0x0305, steps.screen);
    }
}
