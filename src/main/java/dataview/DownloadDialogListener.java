/*
 * Dialog button handler that opens the connect dialog with the download-data command for the
 * activity's deviceItem.
 */
package dataview;

import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.device.DeviceInfo;
import app.device2.ConnectDialogFragment;

import com.pelvador.igotugps.ui.route.DataViewActivity;

public final class DownloadDialogListener implements DialogInterface.OnClickListener {
    public final DataViewActivity activity;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        DataViewActivity dataViewActivity = this.activity;
        // deviceItem is passed on as it is; it is not checked for null here.
        DeviceInfo plOsDevice = dataViewActivity.deviceItem;
        DeviceInfo gw1Device = dataViewActivity.gw1DeviceItem;
        FragmentManager fragmentManager = dataViewActivity.getSupportFragmentManager();
        // The DialogConnect tag keeps repeated presses from stacking a second connect dialog.
        if (fragmentManager.findFragmentByTag("DialogConnect") != null) {
            return;
        }
        // When gw1DeviceItem is set, no dialog is shown.
        if (gw1Device != null) {
            return;
        }
        DialogFragment connectDialog = ConnectDialogFragment.newInstance(plOsDevice, ConnectDialogFragment.ConnectCommand.DOWNLOAD_DATA);
        connectDialog.show(fragmentManager, "DialogConnect");
        // Set non-cancelable after show, so back presses and outside touches cannot close it.
        connectDialog.setCancelable(false);
    }

    public DownloadDialogListener(DataViewActivity activity) {
        this.activity = activity;
    }
}
