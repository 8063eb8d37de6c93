package app.device2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.color.MaterialColors;
import com.pelvador.igotugps.R;
import com.pelvador.qbsdk.blekit.profile.client.zaldeza.GtModel;
import com.pelvador.service.IGotUService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ble.profile.BleClientProfile;
import app.database.RouteDatabase;
import app.device.DeviceInfo;
import app.device2.ConnectDialogFragment.ConnectCommand;
import app.dfu.ScheduleCodec;
import app.dfu.TrackerSettings;
import bitset.ConfigMarker;
import sdk.App;
import standin.StandInDevice;
import standin.StandInGw1;
import standin.StandInTracker;

/**
 * The device command dialog against the stand-in devices, shown the way the screens show it: a
 * host that implements the listener shows newInstance(device, command) under "DialogConnect"; the
 * app's service is bound as Android would bind it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectDialogTest {
    // the database and the BLE stack outlive a test: each test has devices of its own
    static int next;
    final String TRACKER = String.format("00:18:8C:72:01:%02X", ++next);
    final String GW1 = String.format("00:18:8C:77:01:%02X", next);

    public static class HostActivity extends AppCompatActivity implements ConnectDialogFragment.ConnectDialogListener {
        public final List<String> events = new ArrayList<>();
        public ConfigMarker settings;

        @Override
        public void onConnectResult(ConnectCommand command, DeviceInfo device, BleClientProfile profile, ConfigMarker settings) {
            events.add("result " + command);
            this.settings = settings;
        }

        @Override
        public void onConnectFailed() {
            events.add("failed");
        }

        @Override
        public void onConnectCanceled() {
            events.add("canceled");
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    StandInTracker tracker;
    StandInGw1 gw1;
    IGotUService service;
    HostActivity host;

    @Before
    public void setUp() {
        tracker = StandInTracker.install(app, "GT600B", TRACKER);
        gw1 = StandInGw1.install(app, GW1);
        // device info register: serial, firmware 1.2.230101, hardware 1.0
        byte[] info = new byte[19];
        StandInDevice.put(info, 0, 12345, 4);
        info[4] = 1;
        info[5] = 2;
        StandInDevice.put(info, 6, 230101, 4);
        info[10] = 1;
        tracker.memory.setRegister(0xFFFFF7, info);
        tracker.memory.write(0, ScheduleCodec.buildPayload(settings("Hiker", 5), GtModel.GT600B, "1.2.230101")[0]);
        // what the launcher does as the host: the service runs (as at a process start: other tests
        // leave the SDK marked initialised), and binding to it gives its binder
        App.initialized = false;
        service = Robolectric.setupService(IGotUService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IGotUService.class),
                service.onBind(null));
        host = Robolectric.setupActivity(HostActivity.class);
    }

    @After
    public void tearDown() {
        service.onDestroy();
    }

    static TrackerSettings settings(String alias, int interval) {
        TrackerSettings settings = ScheduleCodec.defaultSettings(GtModel.GT600B);
        settings.aliasName = alias;
        settings.logInterval = interval;
        return settings;
    }

    ConnectDialogFragment show(String address, int type, ConnectCommand command) {
        DeviceInfo device = new DeviceInfo(type, uniqueId(address, type), "device");
        device.address = address;
        ConnectDialogFragment dialog = ConnectDialogFragment.newInstance(device, command);
        dialog.show(host.getSupportFragmentManager(), "DialogConnect");
        dialog.setCancelable(false);
        return dialog;
    }

    // the device id the database and the preferences file use: model code and address
    static String uniqueId(String address, int type) {
        return String.format("%04d-%s", type, address.replace(":", ""));
    }

    static void run(int seconds) {
        StandInDevice.runFor(Duration.ofSeconds(seconds));
    }

    static int auxOption(StandInDevice device) {
        byte[] frame = device.lastFrame(22);
        return frame == null ? -1 : StandInDevice.getInt(frame, 0) >>> 8;
    }

    @Test
    public void getSettingsStoresThemInTheDevicePreferencesFile() {
        show(TRACKER, 11, ConnectCommand.GET_SETTINGS);
        run(15);

        assertEquals("[result GET_SETTINGS]", host.events.toString());
        assertEquals("Hiker", ((TrackerSettings) host.settings).aliasName);
        SharedPreferences prefs = app.getSharedPreferences(uniqueId(TRACKER, 11), 0);
        assertEquals("Hiker", prefs.getString(app.getString(R.string.key_nickname), null));
        assertEquals(5, prefs.getInt(app.getString(R.string.key_logging_interval_sec), -1));
        assertEquals("1.2.230101", prefs.getString(app.getString(R.string.key_firmware_version), null));
    }

    @Test
    public void setSettingsWritesThePreferencesToTheDevice() {
        app.getSharedPreferences(uniqueId(TRACKER, 11), 0).edit()
                .putString(app.getString(R.string.key_nickname), "Runner")
                .putInt(app.getString(R.string.key_logging_interval_min), 1)
                .putInt(app.getString(R.string.key_logging_interval_sec), 30).apply();
        show(TRACKER, 11, ConnectCommand.SET_SETTINGS);
        run(20);

        assertEquals("[result SET_SETTINGS]", host.events.toString());
        TrackerSettings written = ScheduleCodec.parseSettings(new byte[][] {tracker.memory.read(0, 234)}, GtModel.GT600B);
        assertEquals("Runner", written.aliasName);
        assertEquals(90, written.logInterval);
    }

    // A G2S keeps hours and minutes in the two interval keys: an interval of one hour, read and
    // written back, stays one hour.
    @Test
    public void g2sHourIntervalIsWrittenBackUnchanged() {
        String address = String.format("00:18:8C:73:01:%02X", next);
        StandInTracker g2s = StandInTracker.install(app, "G2S", address);
        g2s.memory.setRegister(0xFFFFF7, tracker.memory.register(0xFFFFF7));
        TrackerSettings settings = ScheduleCodec.defaultSettings(GtModel.G2S);
        settings.logInterval = 3600;
        byte[] block = ScheduleCodec.buildPayload(settings, GtModel.G2S, "1.2.230101")[0];
        g2s.memory.write(0, block);
        show(address, 12, ConnectCommand.GET_SETTINGS);
        run(15);
        show(address, 12, ConnectCommand.SET_SETTINGS);
        run(20);

        assertEquals("[result GET_SETTINGS, result SET_SETTINGS]", host.events.toString());
        // the interval in seconds at offset 4 of the G2S settings block
        assertEquals(3600, StandInDevice.getInt(g2s.memory.read(0, 8), 4));
    }

    @Test
    public void downloadStoresTheTrackersPointsAndShowsProgressToTheEnd() {
        for (int block = 0; block < 3; block++) {
            tracker.memory.write(4096 + block * 128, trackBlock(block));
        }
        tracker.memory.setRegister(0xFFFFFF, 3);
        ConnectDialogFragment dialog = show(TRACKER, 11, ConnectCommand.DOWNLOAD_DATA);
        run(30);

        assertEquals("[result DOWNLOAD_DATA]", host.events.toString());
        long rowId = RouteDatabase.getDeviceRowId(uniqueId(TRACKER, 11));
        assertEquals(12, RouteDatabase.queryWaypoints(rowId, null, null, null, 0, 0, 0, 0).waypoints.size());
        assertFalse(dialog.progressBar.isIndeterminate());
        assertEquals(100, dialog.progressBar.getProgress());
    }

    // 4 GPS records a block, one a minute, the first opening a track
    static byte[] trackBlock(int block) {
        byte[] data = new byte[128];
        StandInDevice.put(data, 0, 12, 2);
        for (int i = 0; i < 4; i++) {
            int at = 8 + i * 30;
            int minute = block * 4 + i;
            data[at] = (byte) (block == 0 && i == 0 ? 1 : 0);
            data[at + 1] = (byte) 0x80;
            data[at + 2] = 24;
            data[at + 3] = 5;
            data[at + 4] = (byte) (17 << 3 | 8 >> 2);
            data[at + 5] = (byte) ((8 & 3) << 6 | minute);
            StandInDevice.put(data, at + 8, 12, 2);
            StandInDevice.put(data, at + 14, 250_000_000 + minute * 1000, 4);
            StandInDevice.put(data, at + 18, 1_210_000_000 + minute * 1000, 4);
            StandInDevice.put(data, at + 22, 5000, 4);
            StandInDevice.put(data, at + 26, 300, 2);
        }
        return data;
    }

    // CLEAR_DATA on a tracker, RESTORE_DEFAULT and POWER_OFF on the GW1: the aux command with
    // each option reaches the device, and the screen gets the result
    @Test
    public void clearRestoreAndPowerOffReachTheDevice() {
        show(TRACKER, 11, ConnectCommand.CLEAR_DATA);
        run(60);
        assertEquals(ConnectDialogFragment.AUX_CLEAR_TRACKER, auxOption(tracker));
        assertEquals("[result CLEAR_DATA]", host.events.toString());
        ((ConnectDialogFragment) host.getSupportFragmentManager().findFragmentByTag("DialogConnect")).dismissDialog();
        run(1);

        show(GW1, 13, ConnectCommand.RESTORE_DEFAULT);
        run(20);
        assertEquals(ConnectDialogFragment.AUX_RESTORE_DEFAULT, auxOption(gw1));
        ((ConnectDialogFragment) host.getSupportFragmentManager().findFragmentByTag("DialogConnect")).dismissDialog();
        run(1);

        show(GW1, 13, ConnectCommand.POWER_OFF);
        run(15);
        assertEquals(ConnectDialogFragment.AUX_POWER_OFF, auxOption(gw1));
        assertEquals("[result CLEAR_DATA, result RESTORE_DEFAULT, result POWER_OFF]", host.events.toString());
    }

    @Test
    public void aDeviceThatDoesNotAnswerEndsInTheConnectError() {
        tracker.answering = false;
        ConnectDialogFragment dialog = show(TRACKER, 11, ConnectCommand.GET_SETTINGS);
        run(40);

        assertEquals("[failed]", host.events.toString());
        assertEquals(app.getString(R.string.str_title_connect_error), dialog.messageView.getText().toString());
        // a text button in the theme's colour, which shows on the white dialog
        assertEquals(MaterialColors.getColor(dialog.actionButton, R.attr.colorPrimary), dialog.actionButton.getCurrentTextColor());
        dialog.actionButton.performClick();
        run(1);
        assertNull(host.getSupportFragmentManager().findFragmentByTag("DialogConnect"));
    }

    @Test
    public void cancelStopsTheDownload() {
        for (int block = 0; block < 15; block++) {
            tracker.memory.write(4096 + block * 128, trackBlock(block));
        }
        tracker.memory.setRegister(0xFFFFFF, 15);
        // a link's pace: the download of 15 blocks takes a few seconds
        tracker.replyDelayMs = 20;
        ConnectDialogFragment dialog = show(TRACKER, 11, ConnectCommand.DOWNLOAD_DATA);
        run(5);
        assertEquals(ConnectDialogFragment.STATE_DOWNLOADING, dialog.state);

        dialog.actionButton.performClick();
        run(1);
        assertEquals("[canceled]", host.events.toString());
        assertNull(host.getSupportFragmentManager().findFragmentByTag("DialogConnect"));
        int frames = tracker.frames.size();
        run(10);
        assertEquals(frames, tracker.frames.size());
    }
}
