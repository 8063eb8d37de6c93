package app.dfu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.ble.profile.BleClientProfile;
import app.database.DeviceRecord;
import app.database.GtDbManager;
import app.database.RouteDatabase;
import app.database.Waypoint;
import app.pedometer.AddressConverter;
import app.state.BleFacade;
import app.state.BleManagerHolder;
import app.zaldeza.ProbeState;
import ble.BleDevice;
import ble.BleManager;
import ble.DeviceModel;
import ble.PairingMode;
import ble.ScanConfig;
import callback.ProfileListener;
import sdk.App;
import standin.StandInDevice;
import standin.StandInTracker;

import com.pelvador.qbsdk.blekit.profile.client.zaldeza.GtModel;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The tracker jobs against the stand-in tracker (a GT600B), connected as IGotUService connects it
 * and driven through ZaldezaDfuFeature as the command dialog drives it. Each test uses its own
 * address, so its device row and waypoints are its own.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
    StandInTracker tracker;
    ZaldezaDfuFeature profile;
    Object readyRole;
    int readyStatus = -1;
    final List<StatusInfo> states = new ArrayList<>();
    final Object[] result = new Object[2];

    final ProfileListener listener = new ProfileListener() {
        @Override
        public void onProfileReady(BleClientProfile p, Object role, int status) {
            readyRole = role;
            readyStatus = status;
        }
    };

    @After
    public void tearDown() {
        BleManagerHolder.manager.destroy();
    }

    // Connect: the sync (time, priority, MTU, info register, record count, settings) stores the
    // device record from the info register and the settings block as an event of that device.
    @Test
    public void connectSyncStoresDeviceAndSettings() {
        connect("00:18:8C:72:00:11", 5);
        assertEquals(21, tracker.lastFrame(21)[0]);
        SQLiteDatabase db = GtDbManager.instance.getDatabase();
        DeviceRecord record = RouteDatabase.getDeviceItem(db, "0011-00188C720011");
        assertEquals(GtModel.GT600B, record.model);
        assertEquals("000123456789", record.serial);
        assertEquals("1.2.230101", record.fwVersion);
        assertEquals("1.0", record.hwVersion);
        assertEquals("Bike", record.getName());
        assertEquals(5, ((GtClientService) profile.primaryService).firmwareInfo.recordsUsed);
        Cursor events = db.rawQuery("SELECT description FROM events WHERE devRowID=?", new String[] {String.valueOf(record.rowId)});
        assertTrue(events.moveToFirst());
        assertTrue(events.getString(0).contains("Bike"));
        events.close();
    }

    // ZaldezaDfuFeature.readConfig gives the values of the settings block at address 0.
    @Test
    public void readSettingsGivesTheSettingsBlock() {
        connect("00:18:8C:72:00:12", 0);
        TrackerSettings settings = readSettings();
        assertEquals(30, settings.logInterval);
        assertTrue(settings.cyclicLogEnabled);
        assertTrue(settings.ledEnabled);
        assertEquals("Bike", settings.aliasName);
        assertEquals(-4, settings.btTxPower);
    }

    // writeDeviceSettings programs the encoded block at 0, restarts the device (command 22,
    // 0x800000), and a read gives the new values back.
    @Test
    public void writeSettingsLandsInFlashAndReadsBack() {
        connect("00:18:8C:72:00:13", 0);
        TrackerSettings settings = readSettings();
        settings.logInterval = 60;
        settings.aliasName = "Car";
        settings.ledEnabled = false;
        profile.writeDeviceSettings(settings, (t, d, o, status) -> result[0] = status);
        StandInDevice.runFor(Duration.ofSeconds(2));
        assertEquals(0, result[0]);
        byte[] block = ScheduleCodec.buildPayload(settings, GtModel.GT600B, "1.2.230101")[0];
        assertArrayEquals(block, tracker.memory.read(0, 234));
        assertEquals(60, AddressConverter.readInt16(4, tracker.memory.flash));
        assertEquals(0x800000, AddressConverter.readInt32(0, tracker.lastFrame(22)) >>> 8);
        TrackerSettings read = readSettings();
        assertEquals(60, read.logInterval);
        assertEquals("Car", read.aliasName);
        assertEquals(false, read.ledEnabled);
    }

    // A download stores the points of the track blocks in waypoints; after two more blocks, a
    // second download starts after the anchor block and reports only the new points.
    @Test
    public void downloadStoresPointsAndThenOnlyNewOnes() {
        connect("00:18:8C:72:00:14", 2);
        block(0, 0x01, 10, 0);
        block(1, 0x00, 10, 4);
        long rowId = RouteDatabase.getDeviceRowId("0011-00188C720014");
        assertEquals(8, download().size());
        List<Waypoint> stored = RouteDatabase.queryWaypoints(rowId, null, null, null, 0, 0, 0, 0).waypoints;
        assertEquals(8, stored.size());
        Waypoint first = stored.get(0);
        assertEquals(1715767200000L, first.getTime()); // 2024-05-15 10:00:00 UTC
        assertEquals(25.033, first.getLatitude(), 1e-9);
        assertEquals(121.5654, first.getLongitude(), 1e-9);
        assertEquals(12.5, first.getAltitude(), 1e-9);
        assertEquals(1.5f, first.getSpeed(), 1e-6f);
        assertEquals(1715767200000L + 7 * 60000L, stored.get(7).getTime());

        block(2, 0x00, 10, 8);
        tracker.memory.setRegister(0xFFFFFF, 3);
        List<Waypoint> added = download();
        assertEquals(4, added.size());
        assertEquals(1715767200000L + 8 * 60000L, added.get(0).getTime());
        assertEquals(12, RouteDatabase.queryWaypoints(rowId, null, null, null, 0, 0, 0, 0).waypoints.size());
    }

    // A saved anchor file that holds no anchors counts as none: the download reads all points.
    @Test
    public void emptyAnchorFileCountsAsNone() throws Exception {
        connect("00:18:8C:72:00:17", 2);
        block(0, 0x01, 10, 0);
        block(1, 0x00, 10, 4);
        File anchors = FirmwareCache.cacheFile("0011-00188C720017", false);
        Files.write(anchors.toPath(), "{\"anchors\":[]}".getBytes());
        assertEquals(8, download().size());
    }

    // stopDownload midway: the download ends with 1004 (started, then stopped), the role is free
    // and no further command reaches the device.
    @Test
    public void stoppedDownloadEndsCleanly() {
        connect("00:18:8C:72:00:15", 64);
        for (int i = 0; i < 64; i++) {
            block(i, i == 0 ? 0x01 : 0x00, i / 15, (i * 4) % 60);
        }
        tracker.replyDelayMs = 5;
        long[] progress = {0};
        profile.downloadRecords(0, states::add, p -> progress[0] = p.position);
        for (int i = 0; i < 200 && progress[0] == 0; i++) {
            StandInDevice.runFor(Duration.ofMillis(50));
        }
        assertTrue(progress[0] > 0);
        profile.stopDownload();
        StandInDevice.runFor(Duration.ofSeconds(1));
        int frames = tracker.frames.size();
        StandInDevice.runFor(Duration.ofSeconds(2));
        assertEquals(frames, tracker.frames.size());
        StatusInfo last = states.get(states.size() - 1);
        assertEquals(0, last.state);
        assertEquals(1004, last.status);
        assertEquals(ProbeState.NONE, ((GtClientService) profile.primaryService).getRole(DownloadRole.class).state);
    }

    // The stand-in with the info register (serial 123456789, firmware 1.2.230101, hardware 1.0),
    // the record count and a settings block (log interval 30 s, cyclic log, alias "Bike", tx -4),
    // connected as IGotUService.connectDevice connects it; returns once the sync is done.
    void connect(String address, int blocks) {
        tracker = StandInTracker.install(RuntimeEnvironment.getApplication(), "GT600B", address);
        byte[] info = new byte[19];
        AddressConverter.write(123456789, 4, info, 0);
        info[4] = 1;
        info[5] = 2;
        AddressConverter.write(230101, 4, info, 6);
        info[10] = 1;
        tracker.memory.setRegister(0xFFFFF7, info);
        tracker.memory.setRegister(0xFFFFFF, blocks);
        byte[] settings = new byte[234];
        AddressConverter.write(8 * 3600, 4, settings, 0);
        AddressConverter.write(30, 2, settings, 4);
        AddressConverter.write(0x0002, 2, settings, 10);
        System.arraycopy("Bike".getBytes(), 0, settings, 16, 4);
        settings[224] = -4;
        settings[225] = 5;
        AddressConverter.write(0x20210906, 4, settings, 230);
        tracker.memory.write(0, settings);

        ScanConfig scanConfig = new ScanConfig();
        scanConfig.scanMode = 2;
        App.scanConfig = scanConfig;
        App.initialized = true;
        BleManager manager = BleManagerHolder.manager;
        if (manager.refCount++ == 0) {
            manager.init();
        }
        profile = new ZaldezaDfuFeature();
        profile.listeners.add(new WeakReference<>(listener));
        BleDevice device = new BleDevice(null, address, DeviceModel.GT600B);
        BleFacade.manager.connectedDevices.add(profile);
        assertTrue(BleFacade.manager.connect(device, PairingMode.AUTO, 30000));
        profile.session = device;
        profile.flags |= 0x10000;
        for (int i = 0; i < 100 && readyRole != ScanTask.DeviceType.DNL; i++) {
            StandInDevice.runFor(Duration.ofMillis(100));
        }
        assertEquals(ScanTask.DeviceType.DNL, readyRole);
        assertEquals(0, readyStatus);
    }

    TrackerSettings readSettings() {
        result[1] = null;
        profile.readConfig((t, d, settings, status) -> result[1] = settings);
        StandInDevice.runFor(Duration.ofSeconds(1));
        assertNotNull(result[1]);
        return (TrackerSettings) result[1];
    }

    // Downloads and returns the points the callback reported, once the end (state 0) is reported.
    List<Waypoint> download() {
        states.clear();
        profile.downloadRecords(0, states::add, null);
        for (int i = 0; i < 100 && (states.isEmpty() || states.get(states.size() - 1).state != 0); i++) {
            StandInDevice.runFor(Duration.ofMillis(100));
        }
        List<Waypoint> points = new ArrayList<>();
        for (StatusInfo info : states) {
            assertEquals(0, info.status);
            if (info.list != null) {
                points.addAll(info.list);
            }
        }
        assertEquals(0, states.get(states.size() - 1).state);
        return points;
    }

    // Track block i (type 12) with four records a minute apart on 2024-05-15 from hour:minute on
    // (25.033 N 121.5654 E, 12.5 m, 1.5 m/s); flags of the first record (1 opens a track).
    void block(int i, int flags, int hour, int minute) {
        byte[] b = new byte[128];
        Arrays.fill(b, (byte) 0xFF);
        AddressConverter.write(12, 2, b, 0);
        AddressConverter.write(i, 4, b, 2);
        for (int r = 0; r < 4; r++) {
            int at = 8 + 30 * r;
            int m = minute + r;
            b[at] = (byte) (r == 0 ? flags : 0);
            b[at + 1] = (byte) 0x97;
            b[at + 2] = 24;
            b[at + 3] = 5;
            b[at + 4] = (byte) (15 << 3 | (hour + m / 60) >> 2);
            b[at + 5] = (byte) (((hour + m / 60) & 3) << 6 | m % 60);
            AddressConverter.write(0, 2, b, at + 6);
            AddressConverter.write(12, 2, b, at + 8);
            AddressConverter.write(0, 4, b, at + 10);
            AddressConverter.write(250330000, 4, b, at + 14);
            AddressConverter.write(1215654000, 4, b, at + 18);
            AddressConverter.write(1250, 4, b, at + 22);
            AddressConverter.write(150, 2, b, at + 26);
            AddressConverter.write(9000, 2, b, at + 28);
        }
        tracker.memory.write(4096 + 128 * i, b);
    }
}
