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

/**
 * Runs one of several deferred actions picked by kind; target must be of the type that case casts
 * to, or a ClassCastException follows.
 */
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
                // Opens the connect dialog only when none is already shown under the
                // "DialogConnect" tag.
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
                if (fragmentManager2.findFragmentByTag("DialogConnect") == null) {
                    androidx.fragment.app.DialogFragment dialog = ConnectDialogFragment.newInstance(activity2.device, ConnectDialogFragment.ConnectCommand.CLEAR_DATA);
                    dialog.show(fragmentManager2, "DialogConnect");
                    dialog.setCancelable(false);
                    break;
                }
                break;
            case 2:
                BackgroundExecutor.ResultCallback cb = (BackgroundExecutor.ResultCallback) target;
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
                ScanTask task = (ScanTask) target;
                RouteItemHandler handler = new RouteItemHandler(11, task);
                GtAccess access = task.gtAccess;
                GtClientService session = access.session;
                ScanTask activeRole = session.activeRole;
                ScanTask.Role role = activeRole != null ? activeRole.role : null;
                GtAccess.SyncState state = session.cache;
                BleManager bleManager2 = BleManagerHolder.manager;
                // Loads the flash layout for the model once, when the first region is still empty.
                if (state.regions[0] == null) {
                    state.regions = access.getFlashLayout(session.profile.session.model);
                }
                access.loadFlashRegions();
                // nextFreeBit 0 means nothing is left to sync, so the handler is called directly.
                if (state.nextFreeBit() == 0) {
                    App.logger.debug("[GTR] startSyncDeviceParams, SYNCED NOP", "GtAccess");
                } else {
                    int maxMtu = access.mtu;
                    int osVersion = Build.VERSION.SDK_INT;
                    boolean hasPhy2M = false;
                    if (osVersion >= 26) {
                        BluetoothAdapter adapter = bleManager2.getAdapter();
                        if (adapter != null && adapter.isLe2MPhySupported()) {
                            hasPhy2M = true;
                        }
                    }
                    // bits 0x2 and 0x4 are set when the adapter supports LE 2M or LE Coded PHY
                    if (!hasPhy2M) {
                        boolean hasPhyCoded = false;
                        if (osVersion >= 26) {
                            BluetoothAdapter adapter2 = bleManager2.getAdapter();
                            if (adapter2 != null && adapter2.isLeCodedPhySupported()) {
                                hasPhyCoded = true;
                            }
                        }
                        if (hasPhyCoded) {
                            // 6 sets bits 0x2 and 0x4. Both checks need API 26, where the PHY
                            // queries were added; older systems keep the mask as it is.
                            maxMtu |= 6;
                        }
                    } else {
                        maxMtu |= 6;
                    }
                    state.allowedMask = maxMtu;
                    // The done mask is reset so every allowed parameter is synced again.
                    state.doneMask = 0;
                    int next = state.nextFreeBit();
                    App.logger.debugFormat("GtAccess", "[GTR] startSyncDeviceParams, role=%s, doneMark=0x%x, curDone=0x%x, next=0x%x", role, state.allowedMask, state.doneMask, next);
                    if (next != 0) {
                        state.roleId = role;
                        // Stored negated; adding the elapsed time at the end gives the duration.
                        state.startTime = -SystemClock.elapsedRealtime();
                        access.syncDeviceParams(next, handler);
                        // Ends here; the handler is called back when the sync finishes.
                        break;
                    } else {
                        state.roleId = null;
                    }
                }
                handler.handle(0L, null, null, 0);
                break;
            case 6:
                ((DfuUpdater) target).onUpdateError(1003);
                break;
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
