package app.dralania;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import app.ble.profile.ResultCallback;
import app.database.GtDbManager;
import app.device2.ConnectDialogFragment;
import app.dfu.StatusInfo;
import app.pedometer.AddressConverter;
import app.state.BleFacade;
import app.state.BleManagerHolder;
import ble.BleDevice;
import ble.BleManager;
import ble.DeviceModel;
import ble.PairingMode;
import ble.ScanConfig;
import sdk.App;
import standin.StandInDevice;
import standin.StandInGw1;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The GW1 jobs through GtwProfile, as the service connects it and the command dialog calls it,
 * against a stand-in GW1 holding a settings header, its two target tables, scan entries and a log
 * with blocks of two linked trackers.
 */
@RunWith(RobolectricTestRunner.class)
public class GtwProfileTest {
    public static final String TRACKER_1 = "00:18:8C:72:00:11";
    public static final String TRACKER_2 = "00:18:8C:73:00:22";

    StandInGw1 gw1;
    GtwProfile profile;
    final List<StatusInfo> reports = new ArrayList<>();
    final Object[] result = new Object[2];
    final ResultCallback resultCallback = (time, data, value, status) -> {
        result[0] = status;
        result[1] = value;
    };

    @Before
    public void connect() {
        gw1 = StandInGw1.install(RuntimeEnvironment.getApplication(), "00:18:8C:77:00:02");
        byte[] header = new byte[70];
        header[4] = 60;
        header[5] = 30;
        put(header, 6, 0x802, 2); // cyclic log, long range
        put(header, 8, 0x12345678, 4);
        System.arraycopy("Gate A".getBytes(), 0, header, 12, 6);
        header[44] = -4;
        header[45] = 5;
        put(header, 46, -20, 2);
        put(header, 48, 200, 2);
        put(header, 50, 2, 2);
        put(header, 56, 300, 2);
        header[58] = -70;
        header[59] = -85;
        put(header, 66, 0x20210906, 4);
        gw1.memory.write(0, header);
        gw1.memory.write(4096, targets(0x8C720011, 0x8C730022));
        byte[] secrets = new byte[64];
        put(secrets, 0, 111, 4);
        put(secrets, 32, 222, 4);
        gw1.memory.write(8192, secrets);
        gw1.addScanEntry(0, scanEntry(TRACKER_1, 1715767200, 250330000, 1215654000));
        gw1.addScanEntry(2, scanEntry(TRACKER_2, 0, 0, 0));
        // the log: a block of each linked tracker
        gw1.memory.write(0x080000, trackerBlock(0x8C720011, 10, 250330000));
        gw1.memory.write(0x080080, trackerBlock(0x8C730022, 11, -338688000));
        byte[] auth = new byte[18];
        put(auth, 12, 2, 4);
        gw1.memory.setRegister(0xFFFFFE, auth);
        gw1.memory.setRegister(0xFFFFFF, 2);
        gw1.memory.setRegister(0xFFFFF7, new byte[] {1, 0, 0, 0, 1, 2, 3, 0, 0, 0, 1, 0});

        // as IGotUService starts the BLE stack and connects a GW1 with its GtwProfile
        App.scanConfig = new ScanConfig();
        App.initialized = true;
        BleManager manager = BleManagerHolder.manager;
        if (manager.refCount++ == 0) {
            manager.init();
        }
        profile = new GtwProfile();
        BleDevice device = new BleDevice(null, gw1.address, DeviceModel.GW1);
        BleFacade.manager.connectedDevices.add(profile);
        assertTrue(BleFacade.manager.connect(device, PairingMode.AUTO, 30_000));
        profile.session = device;
        StandInDevice.runFor(Duration.ofSeconds(5));
        assertTrue(profile.getSession() != null && profile.getSession().session.activeRole.isReady());
    }

    @After
    public void tearDown() {
        BleManagerHolder.manager.destroy();
    }

    // GW1ScanFragment / SelsaRaFragment: the pending entries come as ScanRecord2 items, each once.
    @Test
    public void fetchesTheScanLog() {
        profile.fetchRecords(reports::add);
        StandInDevice.runFor(Duration.ofSeconds(4));
        List<ScanRecord2> records = new ArrayList<>();
        for (StatusInfo info : reports) {
            if (info.state == 2 && info.status == 0) {
                records.addAll(info.list);
            }
        }
        assertEquals(2, records.size());
        assertEquals(TRACKER_1, records.get(0).getAddress());
        assertEquals(25.033, records.get(0).latitude, 1e-9);
        assertEquals(1715767200000L, records.get(0).locTime);
        assertEquals(TRACKER_2, records.get(1).getAddress());
        assertFalse(records.get(1).hasLocation());
        profile.stopDownload();
    }

    // GET_SETTINGS, then SET_SETTINGS with changes: the header and both tables land at the settings
    // address, the restart follows, and a read-back gives the new values.
    @Test
    public void readsAndWritesTheSettings() {
        DeviceSettings settings = readSettings();
        assertEquals("Gate A", settings.aliasName);
        assertEquals(60, settings.minBatteryG);
        assertEquals(30, settings.minBatteryM);
        assertTrue(settings.cyclicLogEnabled && settings.btLongRange && settings.ledEnabled);
        assertEquals(0x12345678L, settings.security.secret.SecCode());
        assertEquals(-4, settings.btTxPower);
        assertEquals(-5f, settings.chargingTemp.getLower(), 0f);
        assertEquals(300, settings.dlThldInterval);
        assertEquals(-85, settings.dlThldRssiCoded);
        assertEquals(2, settings.wishlist.targets.size());
        DeviceSettings.Target second = (DeviceSettings.Target) settings.wishlist.targets.get(1);
        assertEquals(TRACKER_2, second.btAddr);
        assertEquals(222L, second.secret.SecCode());

        settings.aliasName = "Gate B";
        settings.minBatteryG = 70;
        settings.ledEnabled = false;
        settings.btnEnabled = false;
        settings.wishlist.targets.add(0, new DeviceSettings.Target(333, "00:18:8C:72:00:05"));
        profile.writeDeviceSettings(settings, resultCallback);
        StandInDevice.runFor(Duration.ofSeconds(3));
        assertEquals(0, result[0]);
        assertEquals("Gate B", new String(gw1.memory.read(12, 6)));
        assertArrayEquals(targets(0x8C720005, 0x8C720011, 0x8C730022), gw1.memory.read(4096, 12));
        assertEquals(333, StandInDevice.getInt(gw1.memory.read(8192, 4), 0));
        assertEquals(0x800000, option(gw1.lastFrame(22)));

        DeviceSettings back = readSettings();
        assertEquals("Gate B", back.aliasName);
        assertEquals(70, back.minBatteryG);
        assertFalse(back.ledEnabled || back.btnEnabled);
        assertEquals(3, back.wishlist.targets.size());
        assertEquals(TRACKER_1, ((DeviceSettings.Target) back.wishlist.targets.get(1)).btAddr);
    }

    // CLEAR_DATA clears both logs (0x802: answered once the GW1 has erased them, 226 s later) and
    // drops the download anchors; POWER_OFF sends its bit.
    @Test
    public void clearsRecordsAndPowersOff() {
        profile.sendCommand(0x802, resultCallback);
        StandInDevice.runFor(Duration.ofSeconds(2));
        assertEquals(0x802, option(gw1.lastFrame(22)));
        assertEquals(null, result[0]);
        StandInDevice.runFor(Duration.ofSeconds(226));
        assertEquals(0, result[0]);

        result[0] = null;
        profile.sendCommand(ConnectDialogFragment.AUX_POWER_OFF, resultCallback);
        StandInDevice.runFor(Duration.ofSeconds(2));
        assertEquals(ConnectDialogFragment.AUX_POWER_OFF, option(gw1.lastFrame(22)));
        assertEquals(0, result[0]);
    }

    // DOWNLOAD_DATA's second part: the linked trackers' points go to `waypoints`, each under its
    // tracker's row; the next download starts after the block kept as anchor.
    @Test
    public void downloadsTheTrackersLogs() {
        profile.downloadDlLogRecords(0, reports::add, null);
        StandInDevice.runFor(Duration.ofSeconds(10));
        StatusInfo last = reports.get(reports.size() - 1);
        assertEquals(0, last.state);
        assertEquals(0, last.status);
        assertEquals(Arrays.asList(25.033, 25.033), latitudes(TRACKER_1));
        assertEquals(Arrays.asList(-33.8688, -33.8688), latitudes(TRACKER_2));

        // a new block after the anchor: the next download reads only that one
        gw1.memory.write(0x080100, trackerBlock(0x8C720011, 12, 250330000));
        byte[] auth = new byte[18];
        put(auth, 12, 3, 4);
        gw1.memory.setRegister(0xFFFFFE, auth);
        reports.clear();
        profile.downloadDlLogRecords(0, reports::add, null);
        StandInDevice.runFor(Duration.ofSeconds(10));
        assertEquals(2, reports.get(reports.size() - 1).totalRecords);
        assertEquals(4, latitudes(TRACKER_1).size());
    }

    private DeviceSettings readSettings() {
        result[0] = null;
        profile.getSession().readDeviceSettings(new RouteCallback(1, resultCallback, profile));
        StandInDevice.runFor(Duration.ofSeconds(2));
        assertEquals(0, result[0]);
        return (DeviceSettings) result[1];
    }

    // the latitudes stored in `waypoints` under the row of the tracker's device id
    public static List<Double> latitudes(String tracker) {
        String deviceId = new ScanRecord2(AddressConverter.macToLong(tracker)).getModelId();
        Cursor cursor = GtDbManager.instance.getDatabase().rawQuery("SELECT w.latitude FROM waypoints w JOIN devices d"
                + " ON w.devRowID = d._id WHERE d.deviceID = ?", new String[] {deviceId});
        List<Double> latitudes = new ArrayList<>();
        while (cursor.moveToNext()) {
            latitudes.add(cursor.getDouble(0));
        }
        cursor.close();
        return latitudes;
    }

    private static int option(byte[] frame) {
        return (frame[1] & 0xFF) | (frame[2] & 0xFF) << 8 | (frame[3] & 0xFF) << 16;
    }

    private static byte[] targets(int... addresses) {
        byte[] table = new byte[addresses.length * 4];
        for (int i = 0; i < addresses.length; i++) {
            put(table, i * 4, addresses[i], 4);
        }
        return table;
    }

    // 30-byte scan entry: rssi, flags, receive time, address, sensor, fix time, lat, lon, battery
    public static byte[] scanEntry(String address, long fixTime, int lat, int lon) {
        byte[] e = new byte[30];
        e[0] = -60;
        put(e, 2, 1715767260, 4);
        put(e, 6, AddressConverter.macToLong(address), 6);
        put(e, 14, fixTime, 4);
        put(e, 18, lat, 4);
        put(e, 22, lon, 4);
        e[26] = 80;
        return e;
    }

    // A type-14 block of a linked tracker: two records of 2024-05-15 at 10:00 and 10:01 UTC
    public static byte[] trackerBlock(int address, int day, int lat) {
        byte[] b = new byte[128];
        Arrays.fill(b, (byte) 0xFF);
        put(b, 0, 14, 2);
        put(b, 2, 0, 2);
        put(b, 4, address, 4);
        for (int i = 0; i < 2; i++) {
            int at = 8 + i * 30;
            b[at] = (byte) (i == 0 ? 1 : 0);
            b[at + 1] = (byte) 0x97;
            b[at + 2] = 24;
            b[at + 3] = 5;
            b[at + 4] = (byte) (day << 3 | 10 >> 2);
            b[at + 5] = (byte) ((10 & 3) << 6 | i);
            put(b, at + 6, 0, 2);
            put(b, at + 8, 12, 2);
            put(b, at + 10, 0, 4);
            put(b, at + 14, lat, 4);
            put(b, at + 18, 1215654000, 4);
            put(b, at + 22, 1000, 4);
            put(b, at + 26, 150, 2);
            put(b, at + 28, 9000, 2);
        }
        return b;
    }

    private static void put(byte[] data, int offset, long value, int size) {
        StandInDevice.put(data, offset, value, size);
    }
}
