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

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.pelvador.igotugps.R;
import com.pelvador.igotugps.Start;
import com.pelvador.igotugps.ui.devsettings.numberpickerpreference.NumberDialogPreference;
import com.pelvador.qbsdk.blekit.profile.client.zaldeza.GtModel;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.device.DeviceInfo;
import app.device2.ConnectDialogFragment;
import app.dfu.ScheduleCodec;
import app.dfu.TrackerSettings;
import device.store.DeviceRepository;
import picker.NumberPickerDialogFragment;
import standin.StandInDevice;
import standin.StandInTracker;

// The tracker's settings screen, from the start with a stored GT600B and its stand-in, whose
// settings block holds the alias "Hiker" and a logging interval of one hour.
@RunWith(RobolectricTestRunner.class)
public class TrackerSettingsTest {
    // the database and the BLE stack outlive a test: each test has its own tracker
    static int next;
    StandInTracker tracker;
    DeviceInfo device;
    SettingsActivity screen;
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        // a fresh process: no FileProvider paths of an earlier test
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        tracker = StandInTracker.install(app, "GT600B", String.format("00:18:8C:72:02:%02X", ++next));
        byte[] info = new byte[19];
        info[4] = 1;
        info[5] = 2;
        StandInDevice.put(info, 6, 230101, 4);
        tracker.memory.setRegister(0xFFFFF7, info);
        TrackerSettings settings = ScheduleCodec.defaultSettings(GtModel.GT600B);
        settings.aliasName = "Hiker";
        settings.logInterval = 3600;
        tracker.memory.write(0, ScheduleCodec.buildPayload(settings, GtModel.GT600B, "1.2.230101")[0]);
        device = DeviceScreens.start(tracker, "GT600B");
        screen = DeviceScreens.open(SettingsActivity.class, device);
    }

    @After
    public void end() {
        Start.end();
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences(device.uniqueId, 0);
    }

    MenuItem syncItem() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_sync_settings);
    }

    // Picks a value in a number row's dialog and confirms it.
    void pick(int key, int value) {
        NumberDialogPreference preference = tap(screen, key);
        NumberPickerDialogFragment picker = dialog(screen, "TAG");
        picker.picker.setValue((value - preference.minValue) / preference.step);
        press((androidx.appcompat.app.AlertDialog) picker.getDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    // The logging schedule: Monday 08:00-08:30, set in the schedule screen and saved there.
    void editSchedule() {
        tap(screen, R.string.key_schedule_logging);
        Intent intent = shadowOf(screen).peekNextStartedActivityForResult().intent;
        ScheduleActivity schedule = DeviceScreens.started(screen, ScheduleActivity.class);
        ((ViewGroup) schedule.findViewById(R.id.ll_mon)).getChildAt(16).performClick();
        run(1);
        press(DialogInterface.BUTTON_POSITIVE);
        schedule.findViewById(R.id.btn_ok).performClick();
        assertTrue(schedule.isFinishing());
        shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, null);
        run(1);
    }

    @Test
    public void opensWithTheValuesLastRead() {
        assertEquals(60, ((NumberDialogPreference) row(screen, R.string.key_logging_interval_min)).getValue());
        assertEquals(0, ((NumberDialogPreference) row(screen, R.string.key_logging_interval_sec)).getValue());
        assertEquals("60", row(screen, R.string.key_logging_interval_min).getSummary().toString());
    }

    @Test
    public void nicknameRenamesTheDeviceOnTheHomeList() {
        tap(screen, R.string.key_nickname);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("Trail");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Trail", new DeviceRepository(app).findByUniqueId(device.uniqueId).getDisplayName());
        assertEquals("Trail", screen.getSupportActionBar().getTitle().toString());
    }

    // 60 min and 30 s is past the hour the seconds row allows: the value is not stored.
    @Test
    public void outOfRangeIntervalIsRefused() {
        pick(R.string.key_logging_interval_sec, 30);
        assertEquals(0, prefs().getInt(app.getString(R.string.key_logging_interval_sec), -1));
        assertEquals(0, ((NumberDialogPreference) row(screen, R.string.key_logging_interval_sec)).getValue());
    }

    // The saved schedule: the sync item shows, and the schedule screen shows the period again.
    @Test
    public void editedScheduleShowsOnTheScreen() {
        editSchedule();
        assertTrue(syncItem().isVisible());
        tap(screen, R.string.key_schedule_logging);
        ScheduleActivity again = DeviceScreens.started(screen, ScheduleActivity.class);
        ViewGroup monday = again.findViewById(R.id.ll_mon);
        assertEquals(app.getColor(R.color.schedule_cell_segment_1), ((ColorDrawable) monday.getChildAt(16).getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) monday.getChildAt(17).getBackground()).getColor());
    }

    // Interval 2 min, logging by schedule, Bluetooth always on, password 2468: sync writes them
    // into the tracker's settings block (the password as the code an unlock sends) and clears the
    // changed flag.
    @Test
    public void syncWritesIntervalModesAndSchedule() {
        editSchedule();
        tap(screen, R.string.key_logging_schedule_control);
        tap(screen, R.string.key_bt_always_on);
        pick(R.string.key_logging_interval_min, 2);
        DeviceScreens.password(screen, "2468");
        shadowOf(screen).clickMenuItem(R.id.action_sync_settings);
        run(20);

        TrackerSettings read = ScheduleCodec.parseSettings(new byte[][] {tracker.memory.read(0, 234)}, GtModel.GT600B);
        assertEquals(120, read.logInterval);
        assertTrue(read.schedule.enabled);
        TrackerSettings.Period[] monday = read.schedule.getDayPeriods(1);
        assertEquals(8 * 60, monday[0].start);
        assertEquals(30, monday[0].duration);
        assertTrue(read.btAlwaysOn);
        assertTrue(read.security.enabled);
        assertEquals(TrackerSettings.Secret.crcOf("2468"), read.security.secret.SecCode());
        assertFalse(prefs().getBoolean("KEY_SETTING_CHANGED", true));
        assertFalse(syncItem().isVisible());
    }

    // Device photo from the gallery, cropped: the row shows it, stored at 256 x 256.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void croppedPhotoIsStoredAndShown() throws Exception {
        DeviceScreens.choose(screen, R.string.key_user_icon, 1);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = new File(app.getCacheDir(), "photo.png");
        Bitmap picture = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        run(1);
        // the crop app writes a square cut of it where the screen asked
        Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        try (FileOutputStream out = new FileOutputStream(screen.cropFilePath)) {
            Bitmap.createBitmap(picture, 0, 0, 400, 400).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, null);
        run(1);

        Bitmap shown = ((BitmapDrawable) screen.settingsFragment.userIconPreference.iconView.getDrawable()).getBitmap();
        assertEquals(256, shown.getWidth());
        int pixel = shown.getPixel(128, 128); // red, as JPEG keeps it
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16);
    }

    // Device photo from the camera, the screen recreated while the camera is open: the photo
    // still goes to the crop app.
    @Test
    public void photoTakenAcrossARecreationIsCropped() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, screen.getIntent()).setup();
        run(1);
        DeviceScreens.choose(controller.get(), R.string.key_user_icon, 0);
        Intent camera = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        SettingsActivity again = controller.recreate().get();
        shadowOf(again).receiveResult(camera, Activity.RESULT_OK, null);
        run(1);
        assertEquals("com.android.camera.action.CROP", shadowOf(again).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void clearLogReachesTheDevice() {
        tap(screen, R.string.key_clear_device_log);
        press(DialogInterface.BUTTON_POSITIVE);
        run(60);
        byte[] frame = tracker.lastFrame(22);
        assertEquals(ConnectDialogFragment.AUX_CLEAR_TRACKER, StandInDevice.getInt(frame, 0) >>> 8);
    }

    @Test
    public void backWithUnsyncedChangesAsksFirst() {
        tap(screen, R.string.key_led_light);
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(screen.isFinishing());
    }
}
