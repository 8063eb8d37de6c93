package com.pelvador.igotugps.ui.scanwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvador.igotugps.MainActivity;
import com.pelvador.igotugps.R;
import com.pelvador.igotugps.ScanWizardActivity;
import com.pelvador.igotugps.Start;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import device.store.DeviceRepository;

// The scan wizard as the launcher runs it (Start): opened from the no-devices screen, scanning
// through the real IGotUService for the stand-in devices.
@RunWith(RobolectricTestRunner.class)
public class ScanWizardTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<ScanWizardActivity>> wizards = new ArrayList<>();
    private AppCompatActivity main;
    private Intent wizardIntent;

    // the wizards end (their scan timers stop), then the process
    @After
    public void end() {
        wizards.forEach(ActivityController::destroy);
        Start.end();
    }

    // The app starts with no stored device; the no-devices screen's button opens the wizard.
    private ScanWizardActivity openWizard() throws Exception {
        main = Start.launch().get();
        main.findViewById(R.id.btn_go_settings).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        wizardIntent = started.intent;
        return wizard();
    }

    private ScanWizardActivity wizard() {
        wizards.add(Robolectric.buildActivity(ScanWizardActivity.class, wizardIntent).setup());
        return wizards.get(wizards.size() - 1).get();
    }

    private static int destination(AppCompatActivity activity) {
        return Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    private static String button(Activity wizard) {
        return ((TextView) wizard.findViewById(R.id.btn_action)).getText().toString();
    }

    private static List<String> rows(Activity wizard) {
        RecyclerView list = wizard.findViewById(R.id.recycleViewDeviceList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.txtName)).getText().toString());
        }
        return names;
    }

    // The scan runs until the list shows n rows: the stand-ins advertise each second and the list
    // takes in what was found on a timer (real time: every 2 s).
    private static List<String> listed(Activity wizard, int n) throws InterruptedException {
        for (int i = 0; i < 200 && (i == 0 || rows(wizard).size() < n); i++) {
            Start.run(100);
            Thread.sleep(50);
        }
        return rows(wizard);
    }

    @Test
    public void bluetoothOffAsksToEnableItThenScans() throws Exception {
        Start.advertise("");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ScanWizardActivity wizard = openWizard();
        wizard.findViewById(R.id.btn_next).performClick();
        ShadowActivity.IntentForResult request = shadowOf(wizard).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(R.id.nav_scan_wizard_initial, destination(wizard));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(wizard).receiveResult(request.intent, Activity.RESULT_OK, null);
        Start.run(500);
        assertEquals(R.id.nav_scan_wizard_scan, destination(wizard));
    }

    // Taps the row of the device named, then the action button (now "Next"): the command dialog
    // connects, reads the settings, and the wizard saves the device and ends with RESULT_OK.
    private static void choose(ScanWizardActivity wizard, String name) {
        RecyclerView list = wizard.findViewById(R.id.recycleViewDeviceList);
        list.getChildAt(rows(wizard).indexOf(name)).performClick();
        assertEquals(wizard.getString(R.string.str_title_next), button(wizard));
        wizard.findViewById(R.id.btn_action).performClick();
        Start.run(10000);
        assertTrue(wizard.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
    }

    @Test
    public void choosingAStandInSavesItAndASecondCanBeAdded() throws Exception {
        Start.advertise("GT600B@00:18:8C:72:00:01,GW1@00:18:8C:77:00:02");
        ScanWizardActivity wizard = openWizard();
        wizard.findViewById(R.id.btn_next).performClick();
        assertEquals(List.of("GT600B-0001", "GW1-0002"), listed(wizard, 2));
        choose(wizard, "GT600B-0001");
        DeviceRepository stored = new DeviceRepository(app);
        assertEquals(1, stored.size());
        assertEquals("00:18:8C:72:00:01", stored.devices.get(0).address);
        // Its settings were never written, so it reads as the defaults: not cyclic, all memory free.
        assertEquals("100%", stored.devices.get(0).storage);

        // MainActivity restarts as a new task; with a stored device it opens the home screen.
        shadowOf(main).receiveResult(wizardIntent, Activity.RESULT_OK, shadowOf(wizard).getResultIntent());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());

        // The home screen's "add" opens the wizard the same way: the GW1 joins the list.
        wizard = wizard();
        wizard.findViewById(R.id.btn_next).performClick();
        listed(wizard, 2);
        choose(wizard, "GW1-0002");
        stored = new DeviceRepository(app);
        assertEquals(2, stored.size());
        assertEquals(13, stored.devices.get(1).deviceType);
    }

    // The action button cancels a running scan, then rescans; the menu's cancel ends the wizard, and
    // MainActivity restarts with the home layout even with no device (run_setup_wizard 0).
    @Test
    public void scanCanBeCancelledAndRescannedAndTheWizardCancelled() throws Exception {
        Start.advertise("G2S@00:18:8C:74:00:01");
        ScanWizardActivity wizard = openWizard();
        wizard.findViewById(R.id.btn_next).performClick();
        assertEquals(List.of("G2S-0001"), listed(wizard, 1));
        assertEquals(wizard.getString(android.R.string.cancel), button(wizard));
        wizard.findViewById(R.id.btn_action).performClick();
        assertEquals(wizard.getString(R.string.str_title_rescan), button(wizard));
        assertEquals(View.GONE, wizard.findViewById(R.id.progressBar).getVisibility());

        wizard.findViewById(R.id.btn_action).performClick();
        RecyclerView list = wizard.findViewById(R.id.recycleViewDeviceList);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(wizard.getString(android.R.string.cancel), button(wizard));
        assertEquals(List.of("G2S-0001"), listed(wizard, 1));

        shadowOf(wizard).clickMenuItem(R.id.action_home_cancel);
        assertTrue(wizard.isFinishing());
        shadowOf(main).receiveResult(wizardIntent, shadowOf(wizard).getResultCode(), shadowOf(wizard).getResultIntent());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(0, restart.getIntExtra("run_setup_wizard", -1));
        assertEquals(0, new DeviceRepository(app).size());
    }
}
