package com.pelvador.igotugps.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Range;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvador.igotugps.R;
import com.pelvador.igotugps.Start;
import com.pelvador.igotugps.ui.route.GpxExportTask;
import com.pelvador.qbsdk.blekit.profile.client.zaldeza.GtModel;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.database.DeviceRecord;
import app.database.GtDbManager;
import app.database.RouteDatabase;
import app.database.Track;
import app.database.Waypoint;
import app.device.DeviceInfo;
import app.device.DeviceInfo2;
import app.device2.ConnectDialogFragment;
import app.device2.ListDialogFragment;
import app.dfu.FirmwarePackage;
import app.zaldeza.SharedState;
import device.store.DeviceRepository;
import device.store.DeviceRepository2;
import standin.StandInDevice;
import standin.StandInGw1;
import standin.StandInTracker;

// The home screen from the start with a stored G2S and a stored GW1, both advertising.
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private static final String TRACKER = "0012-00188C000001";
    private static final String GATEWAY = "0013-00188C000002";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<AppCompatActivity> launched;
    private AppCompatActivity activity;
    private StandInTracker tracker;

    @Before
    public void start() throws Exception {
        // a fresh process: no database handle, and no FileProvider paths, of an earlier test
        GtDbManager.instance.dbHelper = null;
        RouteDatabase.devicesLoaded = false;
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        Start.storeDevice(app, "G2S@00:18:8C:00:00:01,GW1@00:18:8C:00:00:02");
        // the firmware version the scan wizard's settings read stored (storage shows from 1.2.230111)
        for (String id : new String[] {TRACKER, GATEWAY}) {
            app.getSharedPreferences(id, 0).edit().putString(app.getString(R.string.key_firmware_version), "1.2.230111").commit();
        }
        List<StandInDevice> standIns = Start.advertise("G2S@00:18:8C:00:00:01,GW1@00:18:8C:00:00:02");
        tracker = (StandInTracker) standIns.get(0);
        tracker.battery = 70;
        tracker.usedBlocks = 32512;
        tracker.setPosition(System.currentTimeMillis() / 1000, 25.03, 121.56);
        StandInGw1 gateway = (StandInGw1) standIns.get(1);
        gateway.battery = 45;
        gateway.usedBlocks = 15360;
        gateway.logBlocks = 49152;
        launched = Start.launch();
        activity = launched.get();
        await(() -> row("G2S-0001") != null && text(row("G2S-0001"), R.id.txtBattery).startsWith("<"));
    }

    @After
    public void end() {
        // the home screen's refresh timer stops with it, as it would when the user leaves
        launched.pause();
        Start.end();
        SharedState.lock.cache.clear();
    }

    // The list refreshes on a timer (every 3 s) and the exports run on worker threads: real time
    // passes too.
    private static void await(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            Start.run(100);
        }
        assertTrue(done.getAsBoolean());
    }

    private Fragment home() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private View row(String name) {
        RecyclerView list = activity.findViewById(R.id.recycleViewDeviceList);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.txtName))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    // A row tap opens the device menu; the entry is chosen there.
    private void choose(String device, int entry) {
        row(device).performClick();
        Start.run(100);
        ListDialogFragment menu = (ListDialogFragment) home().getChildFragmentManager().findFragmentByTag("OPTION_MENU");
        ListView list = ((AlertDialog) menu.getDialog()).getListView();
        list.performItemClick(list.getChildAt(entry), entry, entry);
        Start.run(100);
    }

    private void assertStarted(String screen, String extra, String device) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.pelvador.igotugps.ui." + screen, intent.getComponent().getClassName());
        assertEquals(device, DeviceInfo.fromJson(intent.getStringExtra(extra)).uniqueId);
    }

    private void assertCommand(String command, String device) {
        DialogFragment dialog = (DialogFragment) home().getParentFragmentManager().findFragmentByTag("DialogConnect");
        assertEquals("ConnectDialogFragment", dialog.getClass().getSimpleName());
        assertEquals(command, dialog.requireArguments().getString("command"));
        assertEquals(device, ((DeviceInfo) dialog.requireArguments().getParcelable("device")).uniqueId);
        dialog.dismiss();
        Start.run(100);
    }

    private void clickLatestDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Start.run(100);
    }

    // The points a download leaves for the device, under a new row of gtlogger.db.
    private List<Waypoint> download(String device, GtModel model, int n) {
        DeviceRecord record = new DeviceRecord(model);
        record.deviceId = device;
        RouteDatabase.addDeviceItem(null, record, false);
        List<Waypoint> points = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Waypoint p = new Waypoint();
            p.setTime(1717200000000L + i * 60000L);
            p.setLatitude(25.03 + i * 0.001);
            p.setLongitude(121.56 + i * 0.001);
            p.setAltitude(12.5f + i);
            p.setSpeed(4.5f);
            p.setBearing(45f);
            p.setAccuracy(1.5f);
            p.satellites = 9;
            p.qcnSatellites = 7;
            p.battery = 80;
            p.flags = i == 0 ? 1 : 0;
            p.sessionId = 1;
            points.add(p);
        }
        if (n > 0) {
            RouteDatabase.addWaypoints(null, RouteDatabase.getDeviceRowId(device), points);
        }
        return points;
    }

    private static List<Waypoint> stored(String device) {
        return RouteDatabase.queryWaypoints(RouteDatabase.getDeviceRowId(device), null, null, null, 0, 0, 0, 0).waypoints;
    }

    private static String point(Waypoint p) {
        return p.getTime() + " " + p.getLatitude() + " " + p.getLongitude() + " " + p.getAltitude() + " " + p.getSpeed()
                + " " + p.getBearing() + " " + p.getAccuracy() + " " + p.satellites + " " + p.qcnSatellites + " "
                + p.battery + " " + p.flags;
    }

    // Home menu "add", then "import a GPX file": the file the picker returns is read.
    private void importFile(File file) {
        shadowOf(activity).clickMenuItem(R.id.action_home_menu_add);
        Start.run(100);
        ListDialogFragment menu = (ListDialogFragment) home().getChildFragmentManager().findFragmentByTag("OPTION_MENU");
        ((AlertDialog) menu.getDialog()).getListView().performItemClick(null, 1, 1);
        Start.run(100);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipFile file = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(file.entries())) {
                names.add(entry.getName());
            }
        }
        Collections.sort(names);
        return names;
    }

    // The shared file: a chooser for ACTION_SEND with the archive's content Uri.
    private Uri shared(String type) {
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    // Both rows, with the battery and the free storage of their adverts (the GW1 also the log memory).
    @Test
    public void listShowsBothDevicesWithTheirAdverts() throws Exception {
        await(() -> "75%".equals(text(row("GW1-0002"), R.id.txtDLStorage)));
        View tracker = row("G2S-0001");
        assertEquals("< 80%", text(tracker, R.id.txtBattery));
        assertEquals("50%", text(tracker, R.id.txtStorage));
        assertEquals(View.GONE, tracker.findViewById(R.id.txtDLStorage).getVisibility());
        View gateway = row("GW1-0002");
        assertEquals("< 55%", text(gateway, R.id.txtBattery));
        assertEquals("75%", text(gateway, R.id.txtStorage));
        assertEquals(2, new DeviceRepository(app).size());
        assertEquals("50%", new DeviceRepository(app).findByUniqueId(TRACKER).storage);
    }

    // Each entry of the device menu, for the tracker and for the GW1, and the home menu's scan map
    // and "add a device".
    @Test
    public void menuEntriesReachTheirScreensAndCommands() throws Exception {
        await(() -> row("G2S-0001").findViewById(R.id.vgLastLocation).hasOnClickListeners());
        choose("G2S-0001", 0);
        assertStarted("scanmap.ScanMapActivity", "devItem", TRACKER);
        choose("G2S-0001", 1);
        assertStarted("route.DataViewActivity", "devItem", TRACKER);
        choose("G2S-0001", 2);
        assertCommand("DOWNLOAD_DATA", TRACKER);
        choose("G2S-0001", 3);
        assertStarted("devsettings.SettingsActivity", "devItem", TRACKER);
        choose("G2S-0001", 4);
        assertEquals(app.getString(R.string.str_msg_confirm_remove_device), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);

        choose("GW1-0002", 0);
        assertStarted("scanmap.GW1ScanMapActivity", "gw1DeviceItem", GATEWAY);
        choose("GW1-0002", 1);
        assertStarted("selsara.SelsaRaActivity", "devItem", GATEWAY);
        choose("GW1-0002", 2);
        assertCommand("DOWNLOAD_DATA", GATEWAY);
        choose("GW1-0002", 3);
        assertStarted("devsettings.GW1SettingsActivity", "devItem", GATEWAY);
        choose("GW1-0002", 4);
        assertEquals(app.getString(R.string.str_title_ask_export_data), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.str_msg_confirm_remove_device), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        choose("GW1-0002", 5);
        DialogFragment export = (DialogFragment) home().getChildFragmentManager().findFragmentByTag("DialogExportGW1Data");
        assertEquals(GATEWAY, DeviceInfo.fromJson(export.requireArguments().getString("device")).uniqueId);
        export.dismiss();
        Start.run(100);
        choose("GW1-0002", 6);
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertCommand("CLEAR_DATA", GATEWAY);
        choose("GW1-0002", 7);
        assertCommand("POWER_OFF", GATEWAY);

        shadowOf(activity).clickMenuItem(R.id.action_home_menu_scan_map);
        assertEquals("com.pelvador.igotugps.ui.scanmap.ScanMapActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_home_menu_add);
        Start.run(100);
        ListDialogFragment add = (ListDialogFragment) home().getChildFragmentManager().findFragmentByTag("OPTION_MENU");
        ((AlertDialog) add.getDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals("com.pelvador.igotugps.ScanWizardActivity", shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    // "Download data" on a G2S (hardware 1.0, firmware 1.2.240501), then the newer firmware offered
    // after it (its list entry and image are the test's: none ships), confirmed: the image reaches
    // the tracker, which restarts on it, and the dialog ends in "Done".
    @Test
    public void confirmedFirmwareUpgradeReachesTheTracker() throws Exception {
        byte[] info = new byte[19];
        info[4] = 1;
        info[5] = 2;
        StandInDevice.put(info, 6, 240501, 4);
        info[10] = 1;
        tracker.memory.setRegister(0xFFFFF7, info);
        FirmwarePackage.FirmwareMeta meta = new FirmwarePackage.FirmwareMeta(GtModel.G2S, 0, "1.3.250101", "1.0", "",
                new File("/android_asset/firmware/zaldeza/G2S_1.3.250101.bin"));
        // the image's body starts with the version the stand-in then reports
        byte[] image = new byte[1000];
        image[0] = 1;
        image[1] = 3;
        StandInDevice.put(image, 2, 250101, 4);
        SharedState.lock.cache.put(meta, new FirmwarePackage(meta, image));

        choose("G2S-0001", 2);
        Start.run(20000);
        androidx.appcompat.app.AlertDialog offer = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(String.format(app.getString(R.string.str_msg_update_firmware), "1.3.250101"),
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.run(1000);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.run(60000);

        byte[] version = tracker.memory.register(0xFFFFF7);
        assertEquals("1.3.250101", version[4] + "." + version[5] + "." + StandInDevice.getInt(version, 6));
        ConnectDialogFragment dialog = (ConnectDialogFragment) home().getParentFragmentManager().findFragmentByTag("DialogConnect");
        assertEquals(app.getString(R.string.str_msg_command_done), dialog.messageView.getText().toString());
    }

    // A GPX file without a device ID is stored under the name the user gives it; removing that
    // device takes it and its points out again.
    @Test
    public void renameAndRemoveChangeTheStoredList() throws Exception {
        File file = new File(app.getCacheDir(), "walk.gpx");
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"x\">"
                + "<metadata><time>2024-06-01T00:00:00Z</time></metadata><trk><trkseg>"
                + "<trkpt lat=\"25.0\" lon=\"121.5\"><ele>5</ele><time>2024-06-01T08:00:00.000Z</time></trkpt>"
                + "<trkpt lat=\"25.001\" lon=\"121.5\"><ele>6</ele><time>2024-06-01T08:01:00.000Z</time></trkpt>"
                + "</trkseg></trk></gpx>").getBytes(StandardCharsets.UTF_8));
        importFile(file);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editText) != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.editText)).setText("Walk");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> row("Walk") != null);
        assertEquals(3, new DeviceRepository(app).size());
        assertEquals(2, stored("Walk").size());

        choose("Walk", 4);
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        await(() -> row("Walk") == null);
        assertNull(new DeviceRepository(app).findByUniqueId("Walk"));
        assertEquals(2, new DeviceRepository(app).size());
        assertTrue(RouteDatabase.getDeviceRowId("Walk") < 0);
    }

    // A file that is not GPX is refused; a GPX file of the app's own export brings its device back
    // to the list and its points back to the database.
    @Test
    public void importRestoresAnExportedDevice() throws Exception {
        File text = new File(app.getCacheDir(), "notes.txt");
        Files.write(text.toPath(), "not a track".getBytes(StandardCharsets.UTF_8));
        importFile(text);
        await(() -> app.getString(R.string.str_msg_import_failed).equals(ShadowToast.getTextOfLatestToast()));

        List<Waypoint> points = download(TRACKER, GtModel.G2S, 4);
        long rowId = RouteDatabase.getDeviceRowId(TRACKER);
        List<Track> routes = RouteDatabase.getRoutes(1, 1, rowId, new Range<>(0L, System.currentTimeMillis()), new Range<>(0, 10000), true, false);
        File gpx = new File(app.getCacheDir(), "tracker.gpx");
        DeviceRepository repository = new DeviceRepository(app);
        DeviceInfo device = repository.findByUniqueId(TRACKER);
        assertEquals(0, ((GpxExportTask.ExportResult) new GpxExportTask(device, new ArrayList<>(routes), gpx.getPath(), 1).call()).resultCode);
        repository.devices.remove(device);
        repository.saveData();
        RouteDatabase.removeDeviceItem(TRACKER);
        assertTrue(stored(TRACKER).isEmpty());

        importFile(gpx);
        await(() -> new DeviceRepository(app).findByUniqueId(TRACKER) != null && stored(TRACKER).size() == 4);
        assertEquals(12, new DeviceRepository(app).findByUniqueId(TRACKER).deviceType);
        List<Waypoint> restored = stored(TRACKER);
        for (int i = 0; i < points.size(); i++) {
            assertEquals(point(points.get(i)), point(restored.get(i)));
        }
    }

    // Export all: a zip with the tracker's GPX and the GW1's archive, offered to share.
    @Test
    public void exportAllWritesAZipPerDeviceFileAndSharesIt() throws Exception {
        download(TRACKER, GtModel.G2S, 3);
        download(GATEWAY, GtModel.GW1, 0);
        shadowOf(activity).clickMenuItem(R.id.action_home_menu_export);
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(home().getChildFragmentManager().findFragmentByTag("DialogExportAllData"));
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Uri uri = shared("application/zip");
        File zip = new File(new File(app.getExternalFilesDir(null), "AllData"), uri.getLastPathSegment());
        List<String> names = entries(zip);
        assertEquals(2, names.size());
        assertTrue(names.get(0), names.get(0).startsWith(TRACKER + "_") && names.get(0).endsWith(".gpx"));
        assertEquals("GW1-0002_All.gw1", names.get(1));
    }

    // The GW1's export (menu entry 5, the whole history): its .gw1 archive holds the GPX of the
    // tracker it collected and the device list, and is offered to share.
    @Test
    public void gw1ExportWritesItsArchive() throws Exception {
        download(GATEWAY, GtModel.GW1, 0);
        List<Waypoint> points = download(TRACKER, GtModel.G2S, 3);
        DeviceInfo2 linked = new DeviceInfo2();
        linked.btAddress = "00:18:8C:00:00:01";
        linked.deviceId = TRACKER;
        linked.devType = 12;
        linked.nickName = "Bike";
        DeviceRepository2.getInstance(app).saveDevices(GATEWAY, new ArrayList<>(Collections.singletonList(linked)));
        choose("GW1-0002", 5);
        DialogFragment export = (DialogFragment) home().getChildFragmentManager().findFragmentByTag("DialogExportGW1Data");
        ((androidx.appcompat.app.AlertDialog) export.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals("GW1-0002_All.gw1", shared("application/zip").getLastPathSegment());
        File archive = new File(new File(app.getExternalFilesDir(null), "GW1-0002"), "GW1-0002_All.gw1");
        assertEquals(List.of(TRACKER + "_Bike.gpx", "GW1-0002.dev"), entries(archive));
        try (ZipFile file = new ZipFile(archive)) {
            String gpx = new String(file.getInputStream(file.getEntry(TRACKER + "_Bike.gpx")).readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(points.size(), gpx.split("<trkpt ").length - 1);
        }
        assertFalse(export.isAdded());
    }
}
