package app.selsara;

import androidx.fragment.app.FragmentManager;

import com.pelvador.igotugps.R;

import app.device.DeviceInfo2;
import app.device2.ListDialogFragment;

/**
 * Click listener for list rows; it holds its fragment. A row opens the row menu (list id 0, the
 * row's item as user data) on the fragment's child manager, so the choice reaches its
 * onItemSelected; the last-location button is the menu's first action.
 */
public final class DeviceClickListener implements DeviceAdapter.ItemClickListener {
    public final SelsaRaFragment owner;

    public DeviceClickListener(SelsaRaFragment selsaRaFragment) {
        this.owner = selsaRaFragment;

    }

    @Override
    public void onItemClick(DeviceInfo2 deviceInfo) {
        FragmentManager fm = owner.getChildFragmentManager();
        if (fm.findFragmentByTag("OPTION_MENU") == null) {
            String[] menu = owner.getResources().getStringArray(R.array.gw1_home_device_menu);
            ListDialogFragment.newInstanceWithDisabled(deviceInfo.getDisplayName(), menu,
                    new boolean[menu.length], deviceInfo.toString()).show(fm, "OPTION_MENU");
        }
    }

    @Override
    public void onItemLastLocationClick(DeviceInfo2 item) {
        owner.onItemSelected(item.toString(), ListDialogFragment.DEFAULT_ID, 0);
    }
}
