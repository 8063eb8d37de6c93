package com.pelvador.igotugps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.navigation.Navigation;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// MainActivity as the launcher (Start) runs it: with its real IGotUService bound.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SERVICE = "com.pelvador.service.IGotUService";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void end() {
        Start.end();
    }

    private static int destination(AppCompatActivity activity) {
        return Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    private static void select(AppCompatActivity activity, int item) {
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(item, 0);
        Start.run(500);
    }

    private void assertServiceEnded() {
        assertEquals(SERVICE, shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    // With no stored device the launcher shows the no-devices screen, whose button opens the
    // scan wizard, and it binds the service it started.
    @Test
    public void noStoredDeviceShowsNoDevicesScreen() throws Exception {
        AppCompatActivity activity = Start.launch().get();
        assertEquals(R.id.nav_no_any_dev, destination(activity));
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        activity.findViewById(R.id.btn_go_settings).performClick();
        assertEquals(ScanWizardActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    // A stored device opens the drawer layout with the home screen; each drawer item reaches its
    // screen: settings writes the distance unit into the app's preferences file, about shows the
    // version, and exit ends the service. The settings page shows none of the home screen's
    // actions.
    @Test
    public void storedDeviceShowsHomeAndDrawerReachesEachScreen() throws Exception {
        Start.storeDevice(app, "G2S");
        AppCompatActivity activity = Start.launch().get();
        assertEquals(R.id.nav_home, destination(activity));
        // the activity and the home screen each bind the service
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());

        select(activity, R.id.nav_setting);
        assertEquals(R.id.nav_setting, destination(activity));
        Menu actions = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int action : new int[] {R.id.action_home_menu_add, R.id.action_home_menu_scan_map, R.id.action_home_menu_export}) {
            assertFalse(actions.findItem(action).isVisible());
        }
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().getPrimaryNavigationFragment();
        ((ListPreference) settings.findPreference(app.getString(R.string.key_distance_unit))).setValue("1");
        assertEquals("1", app.getSharedPreferences(app.getString(R.string.key_root_preference), Context.MODE_PRIVATE)
                .getString(app.getString(R.string.key_distance_unit), "0"));

        select(activity, R.id.nav_user_guide);
        assertEquals(R.id.nav_user_guide, destination(activity));
        assertEquals(app.getString(R.string.menu_user_guide), activity.getSupportActionBar().getTitle().toString());

        select(activity, R.id.nav_about);
        assertEquals(R.id.nav_about, destination(activity));
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.txtSoftwareVersion)).getText().toString());

        select(activity, R.id.nav_exit);
        assertServiceEnded();
        assertTrue(activity.isFinishing());
    }

    // Back on the first screen ends the service as well.
    @Test
    public void backEndsTheService() throws Exception {
        Start.launch().get().onBackPressed();
        assertServiceEnded();
    }
}
