package app.device2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceDialogsTest {

    public static class HostFragment extends Fragment implements ListDialogFragment.OptionListener {
        public String userData;
        public int position = -1;

        @Override
        public void onItemSelected(String userData, int dialogId, int position) {
            this.userData = userData;
            this.position = position;
        }

        @Override
        public void onCancel() {
        }
    }

    public static class HostActivity extends AppCompatActivity implements BatteryIntervalDialog.BatteryIntervalListener {
        public int[] reported;
        public boolean accept;

        @Override
        public boolean onIntervalSelected(int levelType, int batteryPercent, int intervalSeconds) {
            reported = new int[]{levelType, batteryPercent, intervalSeconds};
            return accept;
        }

        @Override
        public void onDialogAccepted() {
        }
    }

    // A menu shown on a screen fragment's child FragmentManager reports the tapped row to that
    // fragment (its parent), with the caller's user data.
    @Test
    public void listChoiceReachesTheFragmentThatShowedIt() {
        HostActivity activity = Robolectric.setupActivity(HostActivity.class);
        HostFragment host = new HostFragment();
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();

        ListDialogFragment menu = ListDialogFragment.newInstanceWithDisabled("GT",
                new String[]{"find", "view", "download"}, new boolean[3], "{\"uniqueId\":\"1\"}");
        menu.show(host.getChildFragmentManager(), "OPTION_MENU");
        host.getChildFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = menu.dialog.getListView();
        list.performItemClick(null, 2, 2);

        assertEquals(2, host.position);
        assertEquals("{\"uniqueId\":\"1\"}", host.userData);
        assertFalse(menu.dialog.isShowing());
    }

    // 45 % is kept in tens (40 %); a non-zero hour wins over the minutes, else minutes × 60; the
    // dialog stays open while the activity refuses the values.
    @Test
    public void batteryDialogReportsPercentAndSecondsByItsConfirmRule() {
        HostActivity activity = Robolectric.setupActivity(HostActivity.class);
        BatteryIntervalDialog dialog = BatteryIntervalDialog.newInstance(0, 45, 7200);
        dialog.show(activity.getSupportFragmentManager(), "battery");
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = (AlertDialog) dialog.getDialog();

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertArrayEquals(new int[]{0, 40, 7200}, activity.reported);
        assertTrue(alert.isShowing());

        dialog.hourPicker.setValue(0);
        dialog.minutePicker.setValue(15);
        activity.accept = true;
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertArrayEquals(new int[]{0, 40, 900}, activity.reported);
        assertFalse(alert.isShowing());
    }
}
