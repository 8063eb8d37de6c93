/*
 * Runs one deferred action against a single target object, chosen by an integer kind fixed at
 * construction. run casts target to the type that its kind expects, so a mismatched pair fails
 * with ClassCastException when run, not when built. Kinds 0 and 1 open the connect dialog on a
 * settings screen. Kinds 2 to 6 call into a result callback, a BLE manager, a scanner, a scan task
 * or an updater. Any other kind executes a BleTask.
 */
package app.callback;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.os.SystemClock;

import app.ble.BleTask;
import app.ble.GattRequestQueue;
import app.state.BleManagerHolder;
import app.device2.BackgroundExecutor;
import app.device2.ConnectDialogFragment;
import app.dfu.DfuUpdater;
import app.dfu.GtAccess;
import app.dfu.GtClientService;
import app.dfu.ScanTask;
import ble.BaseScanner;
import ble.BleManager;
import com.pelvador.igotugps.ui.devsettings.GW1SettingsActivity;
import com.pelvador.igotugps.ui.devsettings.SettingsActivity;
import sdk.App;

public final class ActionRunnable implements Runnable
{
    public final Object target;
    public final int kind;

    @Override
    public final void run()
    {
        switch(kind) {
            case 0:
                GW1SettingsActivity activity = (GW1SettingsActivity) target;
                androidx.fragment.app.FragmentManager fragmentManager = activity.getSupportFragmentManager();
                // The "DialogConnect" tag check stops a second connect dialog from stacking on the
                // first if this runs twice. setCancelable(false) means a back press or an outside
                // tap cannot dismiss it.
                if (fragmentManager.findFragmentByTag("DialogConnect") == null) {
                    androidx.fragment.app.DialogFragment dialog = ConnectDialogFragment.newInstance(activity.m_device, ConnectDialogFragment.ConnectCommand.RESTORE_DEFAULT);
                    dialog.show(fragmentManager, "DialogConnect");
                    dialog.setCancelable(false);
                    break;
                }
                break;
            case 1:
                SettingsActivity activity2 = (SettingsActivity) target;
                androidx.fragment.app.FragmentManager fragmentManager2 = activity2.getSupportFragmentManager();
                // Same guard as kind 0, but on SettingsActivity's device and with the CLEAR_DATA
                // command.
                if (fragmentManager2.findFragmentByTag("DialogConnect") == null) {
                    androidx.fragment.app.DialogFragment dialog = ConnectDialogFragment.newInstance(activity2.device, ConnectDialogFragment.ConnectCommand.CLEAR_DATA);
                    dialog.show(fragmentManager2, "DialogConnect");
                    dialog.setCancelable(false);
                    break;
                }
                break;
            case 2:
                BackgroundExecutor.ResultCallback cb = (BackgroundExecutor.ResultCallback) target;
                // Delivers a null result, so the callback has to accept null.
                cb.onResult(null);
                break;
            case 3:
                BleManager bleManager = (BleManager) target;
                GattRequestQueue.getInstance(bleManager.worker.getHandler2());
                break;
            case 4:
                ((BaseScanner) target).onTimeout();
                break;
            case 5:
                ((ScanTask) target).startSyncDeviceParams();
                break;
            case 6:
                ((DfuUpdater) target).onUpdateError(1003);
                break;
            // Every kind from 7 up, and any negative kind, ends up here, so target must be a
            // BleTask for those.
            default:
                ((BleTask) target).execute();
                break;
        }
    }

    public ActionRunnable(int i, Object obj)
    {
        kind = i;
        target = obj;
    }
}
