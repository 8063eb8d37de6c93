/*
 * Routes callbacks from several asynchronous sources through one class. The constructor stores an
 * integer kind and an untyped target, and each of the four callback methods switches on kind to
 * cast the target and forward to it. A kind that does not match the target's type fails with a
 * ClassCastException only when the callback fires. Two branches do their own work instead of
 * forwarding: one updates a SelsaRaFragment from a scan status, and one decodes three-axis
 * readings for an AccRole and reposts its task.
 */
package app.callback;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;

import com.pelvador.igotugps.R;
import com.pelvador.igotugps.ui.home.DismissDialogTask;
import com.pelvador.igotugps.ui.home.ExportAllTask;
import com.pelvador.igotugps.ui.home.ExportDataFragment;
import com.pelvador.igotugps.ui.home.Gw1ExportTask;
import com.pelvador.igotugps.ui.route.GpxExportTask;
import com.pelvador.igotugps.ui.scanmap.GW1ScanMapActivity;

import app.device2.BackgroundExecutor;
import app.device2.ConfirmUpgradeRunnable;
import app.device2.ConnectDialogFragment;
import app.device2.DeleteButtonBinderAlt;
import app.device2.ExportDataDialogFragment;
import app.device2.ExportDismissRunnable;
import app.device2.RequestRunnable;
import app.device2.TaskDispatcher;

import app.ble.BleTask;
import app.ble.TaskCallback;
import app.ble.TaskState;

import app.ble.profile.BatteryService;

import app.dralania.AbstractDownloadSession;
import app.dralania.DeviceInfo;
import app.dralania.DeviceSettings;
import app.dralania.DeviceStatus;
import app.dralania.Dnl2Session;
import app.dralania.StatusCallback;
import app.dralania.ScanRecord2;

import app.dfu.AccRole;
import app.dfu.AxisSample;
import app.dfu.DownloadRole;
import app.dfu.FirmwarePackage;
import app.dfu.GtAccess;
import app.dfu.ReadResultCallback;
import app.dfu.ScanTask;
import app.dfu.StatusInfo;
import app.dfu.TrackerSettings;

import app.zaldeza.ProbeState;
import app.support.FlashRegion;
import app.selsara.DeviceListViewModel;
import app.selsara.SelsaRaFragment;
import log.Logger;
import app.pedometer.AddressConverter;
import tasks.DelayedTask;
import sdk.App;
import app.gps.util.AppHelper;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public final class CallbackDispatcher implements StatusCallback, BackgroundExecutor.ResultCallback, app.ble.profile.ResultCallback, TaskCallback {
    /**
     * Each callback method reads these numbers its own way; any value it does not list falls to
     * that method's default branch.
     */
    public final int kind;
    /**
     * Must be of the type the selected branch casts to; for example, kind 10 needs a
     * BatteryService when onComplete fires.
     */
    public final Object target;

    public CallbackDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onResult(long time, byte[] data, Object result, int status) {
        switch (kind) {
            case 3:
                ((RequestRunnable) target).onResult(time, data, result, status);
                return;
            case 4:
                ((ConnectDialogFragment.UpdateCheckListener) target).onResult(time, data, result, status);
                return;
            case 5:
                ((ConnectDialogFragment.ProgressHandler) target).onResult(time, data, result, status);
                return;
            case 11: {
                ScanTask task = (ScanTask) target;
                task.onSynced(time, data, result, status);
                return;
            }
            case 13: {
                ((DownloadRole) target).onRecordCount(time, data, result, status);
                return;
            }
            default: {
                ((Dnl2Session) target).onResult(time, data, result, status);
            }
        }
    }

    @Override
    public final void onResult(StatusInfo statusInfo) {
        switch (kind) {
            case 0:
                ((GW1ScanFragment) target).onScanLog(statusInfo);
                return;
            case 1: {
                SelsaRaFragment fragment = (SelsaRaFragment) target;
                // Status 0 means success. State 2 counts as a started scan; state 0, or state 1
                // with a failure, counts as stopped. For example, state 1 with status 0 only
                // refreshes the timestamp, and state 2 with a failure or a null list does nothing.
                int status = statusInfo.status;
                boolean isSuccess = status == 0;
                int mode = statusInfo.state;
                boolean isScanStarted = mode == 2 && isSuccess && statusInfo.list != null;
                boolean isScanStopped = mode == 0 || (mode == 1 && !isSuccess);
                if (isSuccess) {
                    // Stored in whole seconds and written back through scanHelper before any
                    // connect state changes.
                    fragment.device.lastScanTime = System.currentTimeMillis() / 1000;
                    fragment.scanHelper.updateDevice(fragment.device);
                }
                if (isScanStarted) {
                    // Locking on the fragment makes the adapter upsert, the saved record and the
                    // state change one step for other code synchronized on it.
                    synchronized (fragment) {
                        if (statusInfo.list.size() > 0) {
                            // Only the first entry is used. The entry the adapter returns is the
                            // one saved. State 3 is set even when the list is empty.
                            ScanRecord2 scanRecord = (ScanRecord2) statusInfo.list.get(0);
                            Logger.log("scanLog => " + scanRecord, "e");
                            fragment.saveDeviceRecord(fragment.adapter.upsertDevice(scanRecord));
                            fragment.updateScanRecord(scanRecord);
                        }
                        fragment.setConnectState(3);
                    }
                    return;
                } else if (isScanStopped) {
                    Logger.log("scanLog done", "e");
                    fragment.setConnectState(5);
                    return;
                } else {
                    return;
                }
            }
            default:
                ((GW1ScanMapActivity) target).onScanLog(statusInfo);
                return;
        }
    }

    @Override
    public final void onResult(Object result) {
        switch (kind) {
            case 2:
                ((DeviceListViewModel) target).onResult(result);
                return;
            case 6: {
                ((ExportDataDialogFragment) target).onResult(result);
                return;
            }
            case 7: {
                ((ExportDataFragment) target).onResult(result);
                return;
            }
            default: {
                new executor.TaskCallback(8, null, (CountDownLatch) target).onResult(result);
                return;
            }
        }
    }

    @Override
    public final void onComplete(BleTask bleTask) {
        switch (kind) {
            case 10: {
                ((BatteryService) target).onComplete(bleTask);
                return;
            }
            default: {
                AccRole accRole = (AccRole) target;
                // Tasks that are not done return without reposting, so the cycle continues only
                // after a task completes, whether it succeeded or failed.
                if (!bleTask.state.isDone()) {
                    return;
                }
                int delay = 0;
                if (bleTask.status == 0) {
                    byte[] value = (byte[]) ((GtAccess.ReadRequest) bleTask.getData(GtAccess.ReadRequest.class)).buffer.data;
                    long timestamp = bleTask.id;
                    AxisSample axisSample;
                    // Three 16-bit values are read at offsets 0, 2 and 4, so at least six bytes
                    // are needed. Each value is narrowed to a short, which keeps its sign: a raw
                    // value of 0xFFFF gives -1. Shorter or null buffers give no sample. The task
                    // id serves as the timestamp.
                    if (value != null && value.length >= 6) {
                        short x = (short) AddressConverter.readInt16(0, value);
                        short y = (short) AddressConverter.readInt16(2, value);
                        short z = (short) AddressConverter.readInt16(4, value);
                        axisSample = new AxisSample();
                        axisSample.timestamp = timestamp;
                        int[] axis = axisSample.axis;
                        axis[0] = x;
                        axis[1] = y;
                        axis[2] = z;
                    } else {
                        axisSample = null;
                    }
                    if (axisSample != null) {
                        accRole.characteristics.forwardEvent(null, axisSample);
                    }
                }
                Handler handler = accRole.handler;
                DelayedTask pollTask = accRole.task;
                // Removing the task first leaves at most one pending copy on the handler.
                handler.removeCallbacks(pollTask);
                int mode = accRole.mode;
                // Mode 0 reposts after delay, which is always 0 here; mode 1 reposts after 10 ms
                // and any other mode after 100 ms.
                handler.postDelayed(pollTask, mode != 0 ? mode != 1 ? 100 : 10 : delay);
                return;
            }
        }
    }
}
