/*
 * Confirms the device list dialog. It hands the fragment's deviceGroup, including edits made
 * through saveDevice and deleteDevice, to each DeviceSelectListener found on the host activity or
 * parent fragment, then dismisses the dialog.
 */
package app.device2;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.device.DeviceInfo;

public final class DeviceConfirmClickListener implements View.OnClickListener {
    public final DeviceDialogShowListener owner;

    public DeviceConfirmClickListener(DeviceDialogShowListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        FragmentActivity activity = this.owner.fragment.getActivity();
        if (activity instanceof DeviceListDialogFragment.DeviceSelectListener) {
            DeviceListDialogFragment.DeviceSelectListener listener = (DeviceListDialogFragment.DeviceSelectListener) activity;
            // The whole DeviceInfo group is reported, not a single DeviceInfo2 row, and the
            // adapter's selected position is not read here.
            DeviceInfo device = this.owner.fragment.deviceGroup;
            listener.onDeviceChosen(device);
        }

        // This check is independent of the activity check, so both the activity and the parent can
        // be notified.
        Fragment fragmentParent = this.owner.fragment.getParentFragment();
        if (fragmentParent instanceof DeviceListDialogFragment.DeviceSelectListener) {
            DeviceListDialogFragment.DeviceSelectListener listener = (DeviceListDialogFragment.DeviceSelectListener) fragmentParent;
            DeviceInfo device = this.owner.fragment.deviceGroup;
            listener.onDeviceChosen(device);
        }

        this.owner.dialog.dismiss();
    }
}
