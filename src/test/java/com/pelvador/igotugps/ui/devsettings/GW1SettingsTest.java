package com.pelvador.igotugps.ui.devsettings;

import static com.pelvador.igotugps.ui.devsettings.DeviceScreens.dialog;
import static com.pelvador.igotugps.ui.devsettings.DeviceScreens.press;
import static com.pelvador.igotugps.ui.devsettings.DeviceScreens.row;
import static com.pelvador.igotugps.ui.devsettings.DeviceScreens.run;
import static com.pelvador.igotugps.ui.devsettings.DeviceScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvador.igotugps.R;
import com.pelvador.igotugps.Start;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.callback.GW1ScanFragment;
import app.device.DeviceInfo;
import app.device.DeviceInfo2;
import app.device2.DeviceInputDialog;
import app.device2.DeviceListDialogFragment;
import app.dfu.TrackerSettings;
import app.pedometer.AddressConverter;
import device.store.DeviceRepository;
import standin.StandInDevice;
import standin.StandInGw1;
import standin.StandInTracker;

// The GW1's settings screen, from the start with a stored GW1 and its stand-in (alias "Gate", LED
// off, batteries 60/30 %, download interval 300 s, every tracker collected), which has seen two
// stand-in trackers that advertise nearby.
@RunWith(RobolectricTestRunner.class)
public class GW1SettingsTest {
    // the database and the BLE stack outlive a test: each test has its own devices
    static int next;
    final Application app = RuntimeEnvironment.getApplication();
    final String g2s = String.format("00:18:8C:73:03:%02X", ++next);
    final String g6s = String.format("00:18:8C:76:03:%02X", next);
    StandInGw1 gw1;
    DeviceInfo device;
    GW1SettingsActivity screen;

    @Before
    public void start() throws Exception {
        gw1 = StandInGw1.install(app, String.format("00:18:8C:77:03:%02X", next));
        byte[] header = new byte[70];
        header[4] = 60;
        header[5] = 30;
        StandInDevice.put(header, 6, 0x80, 2);
        System.arraycopy("Gate".getBytes(), 0, header, 12, 4);
        StandInDevice.put(header, 56, 300, 2);
        StandInDevice.put(header, 66, 0x20210906, 4);
        gw1.memory.write(0, header);
        gw1.memory.setRegister(0xFFFFF7, new byte[] {1, 0, 0, 0, 1, 2, 3, 0, 0, 0, 1, 0});
        gw1.memory.setRegister(0xFFFFFE, new byte[18]);
        gw1.memory.setRegister(0xFFFFFF, 0);
        gw1.addScanEntry(0, scanEntry(g2s));
        gw1.addScanEntry(1, scanEntry(g6s));
        StandInTracker.install(app, "G2S", g2s);
        StandInTracker.install(app, "G6S", g6s);
        device = DeviceScreens.start(gw1, "GW1");
        screen = DeviceScreens.open(GW1SettingsActivity.class, device);
    }

    @After
    public void end() {
        Start.end();
    }

    // 30-byte scan entry: rssi, receive time, address, battery
    static byte[] scanEntry(String address) {
        byte[] e = new byte[30];
        e[0] = -60;
        StandInDevice.put(e, 2, 1715767260, 4);
        StandInDevice.put(e, 6, AddressConverter.macToLong(address), 6);
        e[26] = 80;
        return e;
    }

    List<String> collected() {
        List<String> addresses = new ArrayList<>();
        for (DeviceInfo2 tracker : new DeviceRepository(app).findByUniqueId(device.uniqueId).getConnectDevices()) {
            addresses.add(tracker.btAddress);
        }
        return addresses;
    }

    // The manual input row's dialog, filled in and confirmed; false if OK is not enabled.
    boolean enter(String name, String address) {
        tap(screen, R.string.key_gw1_collect_manual_input);
        DeviceInputDialog input = dialog(screen, "DialogGW1Input");
        ((EditText) input.rootView.findViewById(R.id.editNickName)).setText(name);
        ((EditText) input.rootView.findViewById(R.id.editBtAddress)).setText(address);
        boolean enabled = input.dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled();
        if (enabled) {
            press(input.dialog, DialogInterface.BUTTON_POSITIVE);
        }
        return enabled;
    }

    // The import row's choice (0 XML device list, 1 GW1 scan).
    void chooseImport(int choice) {
        DeviceScreens.choose(screen, R.string.key_gw1_collect_gxs, choice);
    }

    // An XML device list with both trackers, chosen in the file picker.
    void importXml() throws Exception {
        chooseImport(0);
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        File file = new File(app.getCacheDir(), "devices.xml");
        Files.write(file.toPath(), ("<DeviceList><DevBasInfo><AliasName>Dog</AliasName><BTAddress>" + g2s
                + "</BTAddress><IsPwdValid>false</IsPwdValid></DevBasInfo><DevBasInfo><AliasName>Cat</AliasName><BTAddress>"
                + g6s + "</BTAddress><PrivateToken>MTIzNA==</PrivateToken><IsPwdValid>true</IsPwdValid></DevBasInfo></DeviceList>")
                .getBytes(StandardCharsets.UTF_8));
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        run(1);
    }

    @Test
    public void showsTheGw1Settings() {
        assertFalse(((CheckBoxPreference) row(screen, R.string.key_led_light)).isChecked());
        assertEquals("300", ((EditTextPreference) row(screen, R.string.key_gw1_downloadThresholdInterval)).getText());
        assertEquals("60%", row(screen, R.string.key_battery_medium).getSummary().toString());
        assertTrue(((CheckBoxPreference) row(screen, R.string.key_gw1_collect_by_device)).isChecked());
        assertFalse(row(screen, R.string.key_gw1_collect_manual_input).isEnabled());
    }

    // Two trackers entered by address, the first removed again in the list dialog.
    @Test
    public void manualCollectShowsTheTrackersEntered() {
        tap(screen, R.string.key_gw1_collect_manual);
        assertTrue(row(screen, R.string.key_gw1_collect_manual_input).isEnabled());
        assertTrue(enter("Dog", g2s));
        assertTrue(enter("Cat", g6s));
        assertEquals(List.of(g2s, g6s), collected());

        tap(screen, R.string.key_gw1_collect_device_list);
        DeviceListDialogFragment list = dialog(screen, "DialogGW1ConnectDevices");
        RecyclerView rows = list.recyclerView;
        assertEquals(2, rows.getAdapter().getItemCount());
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        run(1);
        DeviceInputDialog edit = dialog(screen, "DialogGW1Input");
        edit.rootView.findViewById(R.id.btn_delete).performClick();
        run(1);
        press(list.dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(g6s), collected());
    }

    // A tracker entered with password 1234 is stored as its code; reopened and confirmed
    // unchanged, it keeps that code.
    @Test
    public void reopenedTrackerKeepsItsPassword() {
        tap(screen, R.string.key_gw1_collect_manual);
        tap(screen, R.string.key_gw1_collect_manual_input);
        DeviceInputDialog input = dialog(screen, "DialogGW1Input");
        ((EditText) input.rootView.findViewById(R.id.editNickName)).setText("Dog");
        ((EditText) input.rootView.findViewById(R.id.editBtAddress)).setText(g2s);
        ((CheckBox) input.rootView.findViewById(R.id.checkBoxEnablePassword)).setChecked(true);
        ((EditText) input.rootView.findViewById(R.id.editPassword)).setText("1234");
        ((EditText) input.rootView.findViewById(R.id.editConfirmPassword)).setText("1234");
        press(input.dialog, DialogInterface.BUTTON_POSITIVE);
        String code = String.valueOf(TrackerSettings.Secret.crcOf("1234"));
        assertEquals(code, new DeviceRepository(app).findByUniqueId(device.uniqueId).getConnectDevices().get(0).password);

        tap(screen, R.string.key_gw1_collect_device_list);
        DeviceListDialogFragment list = dialog(screen, "DialogGW1ConnectDevices");
        list.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        run(1);
        press(((DeviceInputDialog) dialog(screen, "DialogGW1Input")).dialog, DialogInterface.BUTTON_POSITIVE);
        run(1);
        press(list.dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(code, new DeviceRepository(app).findByUniqueId(device.uniqueId).getConnectDevices().get(0).password);
    }

    // An address in the wrong form is refused, and clearing the field is allowed.
    @Test
    public void addressInTheWrongFormIsRefused() {
        tap(screen, R.string.key_gw1_collect_manual);
        assertFalse(enter("Dog", "00:18:8C:73:03"));
        assertTrue(collected().isEmpty());
        EditText address = ((DeviceInputDialog) dialog(screen, "DialogGW1Input")).rootView.findViewById(R.id.editBtAddress);
        address.setText("");
        assertEquals("", address.getText().toString());
    }

    @Test
    public void xmlImportAddsItsTrackers() throws Exception {
        importXml();
        assertEquals(List.of(g2s, g6s), collected());
    }

    // The GW1 scan lists the two trackers of its scan log; the first, ticked, is added. The scan
    // screen closes, and the next connections to the GW1 (restore defaults, then a sync of the
    // manual list) run on.
    @Test
    public void gw1ScanAddsTheChosenTrackers() {
        chooseImport(1);
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        ActivityController<GW1ScanActivity> scanning = Robolectric.buildActivity(GW1ScanActivity.class, intent).setup();
        GW1ScanActivity scan = scanning.get();
        run(10);
        GW1ScanFragment fragment = (GW1ScanFragment) scan.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        RecyclerView rows = fragment.binding.deviceList;
        assertEquals(2, rows.getAdapter().getItemCount());
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        fragment.binding.actionButton.performClick();
        assertTrue(scan.isFinishing());
        shadowOf(screen).receiveResult(intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        scanning.pause();
        run(1);
        scanning.stop().destroy();
        assertEquals(1, collected().size());
        assertTrue(List.of(g2s, g6s).contains(collected().get(0)));

        tap(screen, R.string.key_restore_default);
        press(DialogInterface.BUTTON_POSITIVE);
        run(30);
        tap(screen, R.string.key_gw1_collect_manual);
        shadowOf(screen).clickMenuItem(R.id.action_sync_settings);
        run(20);
        assertEquals(1, StandInDevice.getInt(gw1.memory.read(0, 70), 50) & 0xFFFF);
    }

    // Manual collect of the two imported trackers, the LED on and password 1357: sync writes them
    // into the GW1 (the password as the code an unlock sends).
    @Test
    public void syncWritesTheSettingsAndTheTargets() throws Exception {
        importXml();
        tap(screen, R.string.key_gw1_collect_manual);
        tap(screen, R.string.key_led_light);
        DeviceScreens.password(screen, "1357");
        shadowOf(screen).clickMenuItem(R.id.action_sync_settings);
        run(20);

        byte[] header = gw1.memory.read(0, 70);
        assertEquals(0, StandInDevice.getInt(header, 6) & 0x80);
        assertEquals(2, StandInDevice.getInt(header, 50) & 0xFFFF);
        assertEquals(TrackerSettings.Secret.crcOf("1357"), StandInDevice.getInt(header, 8) & 0xFFFFFFFFL);
        byte[] targets = gw1.memory.read(4096, 8);
        List<Long> written = List.of(StandInDevice.getInt(targets, 0) & 0xFFFFFFFFL, StandInDevice.getInt(targets, 4) & 0xFFFFFFFFL);
        assertTrue(written.contains(AddressConverter.macToLong(g2s) & 0xFFFFFFFFL));
        assertTrue(written.contains(AddressConverter.macToLong(g6s) & 0xFFFFFFFFL));
        assertFalse(app.getSharedPreferences(device.uniqueId, 0).getBoolean("KEY_SETTING_CHANGED", true));
    }

    // Restore defaults: the GW1 is reset and the screen shows the defaults read back.
    @Test
    public void restoreDefaultsResetsThem() {
        tap(screen, R.string.key_restore_default);
        press(DialogInterface.BUTTON_POSITIVE);
        run(30);
        assertTrue(((CheckBoxPreference) row(screen, R.string.key_led_light)).isChecked());
        assertEquals("180", ((EditTextPreference) row(screen, R.string.key_gw1_downloadThresholdInterval)).getText());
        assertEquals("50%", row(screen, R.string.key_battery_medium).getSummary().toString());
    }
}
