package com.pelvador.igotugps.ui.devsettings;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.pelvador.igotugps.R;
import com.pelvador.igotugps.Start;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.ble.profile.BleClientProfile;
import app.device.DeviceInfo;
import app.device2.ConnectDialogFragment;
import app.device2.ConnectDialogFragment.ConnectCommand;
import device.store.DeviceRepository;
import bitset.ConfigMarker;
import standin.StandInDevice;

/**
 * Shared steps of the settings screens' tests: the README's start (Start) with one stored device
 * and its stand-in, the device's settings read once as the scan wizard reads them when it adds a
 * device, a screen opened as the home screen's device menu opens it, and a user's taps.
 */
final class DeviceScreens {
    private DeviceScreens() {
    }

    /** Stores the device of the stand-in, starts the app and reads the device's settings. */
    static DeviceInfo start(StandInDevice standIn, String model) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Start.storeDevice(app, model + "@" + standIn.address);
        Start.advertise("");
        AppCompatActivity main = Start.launch().pause().get();
        DeviceInfo device = new DeviceRepository(app).findByAddress(standIn.address);
        ConnectDialogFragment dialog = ConnectDialogFragment.newInstance(device, ConnectCommand.GET_SETTINGS);
        main.getSupportFragmentManager().beginTransaction().add(new Wizard(), "wizard").commitNow();
        dialog.show(main.getSupportFragmentManager(), "DialogConnect");
        run(15);
        dialog.dismissDialog();
        run(1);
        return device;
    }

    /** Stands for the scan wizard's step that reads a new device's settings: the dialog's listener. */
    public static class Wizard extends Fragment implements ConnectDialogFragment.ConnectDialogListener {
        @Override
        public void onConnectResult(ConnectCommand command, DeviceInfo device, BleClientProfile profile, ConfigMarker settings) {
        }
    }

    /** The device's settings screen, as the home screen's device menu starts it. */
    static <T extends Activity> T open(Class<T> type, DeviceInfo device) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("devItem", device.toString());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        run(1);
        return activity;
    }

    /** The activity that the given one started for a result, created as Android would. */
    static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        run(1);
        return activity;
    }

    static PreferenceFragmentCompat screen(FragmentActivity activity) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    static <T extends Preference> T row(FragmentActivity activity, int key) {
        T preference = screen(activity).findPreference(activity.getString(key));
        assertNotNull(preference);
        return preference;
    }

    /** Taps a row of the screen. */
    static <T extends Preference> T tap(FragmentActivity activity, int key) {
        T preference = row(activity, key);
        preference.performClick();
        run(1);
        return preference;
    }

    /** Taps a row whose list of options (OPTION_MENU) opens, and picks an entry there. */
    static void choose(FragmentActivity activity, int key, int entry) {
        tap(activity, key);
        DialogFragment list = dialog(activity, "OPTION_MENU");
        ListView items = ((android.app.AlertDialog) list.getDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(entry, null, items), entry, entry);
        run(1);
    }

    /** Turns the password on and types it into both password rows' dialogs. */
    static void password(FragmentActivity activity, String digits) {
        tap(activity, R.string.key_password_switch);
        for (int key : new int[] {R.string.key_password_enter, R.string.key_password_confirm}) {
            tap(activity, key);
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(android.R.id.edit)).setText(digits);
            press(dialog, DialogInterface.BUTTON_POSITIVE);
        }
    }

    /** The dialog fragment shown under the tag on the activity's fragment manager. */
    static <T extends DialogFragment> T dialog(FragmentActivity activity, String tag) {
        @SuppressWarnings("unchecked")
        T fragment = (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return fragment;
    }

    /** Presses a button (DialogInterface.BUTTON_…) of the latest dialog shown. */
    static void press(int button) {
        press(ShadowDialog.getLatestDialog(), button);
    }

    static void press(Dialog dialog, int button) {
        View view = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(button)
                : ((android.app.AlertDialog) dialog).getButton(button);
        view.performClick();
        run(1);
    }

    static void run(int seconds) {
        StandInDevice.runFor(Duration.ofSeconds(seconds));
    }
}
