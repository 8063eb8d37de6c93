/*
 * Routes results from several device-operation callbacks into one ConnectDialogFragment. The int
 * type fixed at construction picks the branch each callback method runs, so one instance serves
 * one kind of operation. The branches share the host's state: they remove the watchdog timeout,
 * set pendingAction, batch timestamps and has-data flags, save firmware versions and storage text,
 * and move the dialog on through updateState. Most branches map a nonzero result code to state -1
 * and success to 13. State 6 is reported while logs download and 9 during a firmware upgrade.
 */
package app.device2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.ble.profile.ResultCallback;
import app.callback.DeviceSettingsWriter;
import bitset.ConfigMarker;
import app.device.DeviceInfo;
import app.database.DeviceRecord;
import app.dralania.DeviceSettings;
import app.dfu.TransferState;
import app.dfu.FirmwarePackage;
import app.dfu.GtClientService;
import app.dfu.MemoryUsage;
import app.dfu.StatusInfo;
import app.dfu.TrackerSettings;
import app.support.ProgressListener;
import app.support.ProgressState;
import log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// Consolidates the profile callback interfaces into a single implementer; the type selects the branch.
public final class DeviceCallbackHandler implements ResultCallback, app.dralania.StatusCallback, ProgressListener, BackgroundExecutor.ResultCallback,
        app.dfu.UpdateStateListener {
    /**
     * A type with no case of its own in a method runs that method's default branch.
     */
    public final int type;
    public final ConnectDialogFragment host;

    public DeviceCallbackHandler(ConnectDialogFragment host, int type) {
        this.type = type;
        this.host = host;
    }

    @Override
    public final void onResult(long timestamp, byte[] data, Object extra, int code) {
        // Shared success state for these branches; case 8 replaces it with -1 on failure before
        // its single updateState call.
        int doneState = 13;
        ConnectDialogFragment host = this.host;
        switch (this.type) {
            case 0: {
                Logger.log("onClearGW1DeviceLog => " + code, "e");
                // On success only pendingAction changes, to RESTORE_DEFAULT; the dialog state is
                // left as it is.
                if (code != 0) {
                    host.updateState(-1);
                } else {
                    host.pendingAction = ConnectDialogFragment.PendingAction.RESTORE_DEFAULT;
                }
                return;
            }
            case 1: {
                Logger.log("getDeviceSettings: " + code + " object:" + extra, "e");
                GtClientService trackerService = host.trackerService;
                DeviceRecord profile;
                String settings;
                // The version comes from the tracker service when present, otherwise from the
                // gateway service only if it and its device are non-null. It is saved before the
                // code is checked, so a failed read still stores it.
                if (trackerService != null) {
                    profile = trackerService.device;
                    settings = profile.getFwVersion();
                    DeviceSettingsWriter.saveFirmwareVersion(host.getContext(), host.deviceInfo.uniqueId, settings);
                } else {
                    GtClientService gatewayService = host.gatewayService;
                    if (gatewayService != null && gatewayService.device != null) {
                        profile = host.gatewayService.device;
                        settings = profile.getFwVersion();
                        DeviceSettingsWriter.saveFirmwareVersion(host.getContext(), host.deviceInfo.uniqueId, settings);
                    }
                }
                if (code == 0) {
                    // Settings are applied by their runtime type, and onSettingsLoaded runs even
                    // when extra is neither type.
                    ConfigMarker config = (ConfigMarker) extra;
                    if (config instanceof TrackerSettings) {
                        host.applyTrackerSettings((TrackerSettings) config);
                    } else if (config instanceof DeviceSettings) {
                        host.applyGatewaySettings((DeviceSettings) config);
                    }
                    host.onSettingsLoaded();
                } else {
                    // A failure is reported only through the listener's onConnectFailed; no state
                    // is set here.
                    ConnectDialogFragment.ConnectDialogListener listener = host.getSettingsListener();
                    if (listener != null) {
                        listener.onConnectFailed();
                    }
                }
                return;
            }
            case 4: {
                Logger.log("onClearGW1DeviceLog => " + code, "e");
                host.onLogCleared();
                // Removing the pending timeout before the final state keeps the watchdog from
                // firing after the clear has finished.
                host.watchdog.removeCallbacks(host.timeoutRunnable);
                host.progressBar.setProgress(100);
                host.updateState(code != 0 ? -1 : doneState);
                return;
            }
            case 5: {
                Logger.log("checkFirmwareUpdates status:" + code + " object:" + extra, "e");
                // Only a successful check carrying FirmwareMeta starts the upgrade runnable; any
                // other outcome posts onUpdateCheckDone. Both wait 300 ms, the first on a new
                // main-looper Handler, the second on the host's handler.
                if (code == 0 && extra instanceof FirmwarePackage.FirmwareMeta) {
                    new Handler(Looper.getMainLooper()).postDelayed(new UpgradeRunnable(host, extra), 300L);
                } else {
                    host.handler.postDelayed(() -> ConnectDialogFragment.onUpdateCheckDone(host), 300L);
                }
                return;
            }
            case 8:
                host.watchdog.removeCallbacks(host.timeoutRunnable);
                // On success the next step depends on pendingAction: CLEAR_DATA falls through to
                // state 13, DOWNLOAD_DATA starts the download with no state change, and any other
                // value returns doing nothing.
                if (code != 0) {
                    doneState = -1;
                } else {
                    ConnectDialogFragment.PendingAction action = host.pendingAction;
                    if (action != ConnectDialogFragment.PendingAction.CLEAR_DATA) {
                        if (action == ConnectDialogFragment.PendingAction.DOWNLOAD_DATA) {
                            host.startDownload();
                        }
                        return;
                    }
                }
                host.updateState(doneState);
                return;
            case 11: {
                String settings = host.trackerService.device.getFwVersion();
                DeviceSettingsWriter.saveFirmwareVersion(host.getContext(), host.deviceInfo.uniqueId, settings);
                // Everything after the version save, updateState included, runs only when a
                // settings listener is registered.
                ConnectDialogFragment.ConnectDialogListener listener = host.getSettingsListener();
                if (listener != null) {
                    if (code == 0) {
                        TrackerSettings trackerSettings = (TrackerSettings) extra;
                        host.applyTrackerSettings(trackerSettings);
                        host.getActivity().runOnUiThread(new DeviceUpdateTask(host, listener, trackerSettings));
                        DeviceInfo deviceInfo;
                        String memoryStatus;
                        if (trackerSettings.cyclicLogEnabled) {
                            deviceInfo = host.deviceInfo;
                            memoryStatus = host.getString(com.pelvador.igotugps.R.string.str_title_cyclic);
                        } else {
                            MemoryUsage usage = host.trackerService.firmwareInfo;
                            // Free memory as a percentage: 250 of 1000 records used gives 0.25,
                            // then 25, shown as "75%". For 1 of 3, 33.33 truncates to 33, shown as
                            // "67%". Cyclic logging shows the cyclic title instead.
                            double ratio = (double) usage.recordsUsed / usage.recordsTotal;
                            deviceInfo = host.deviceInfo;
                            memoryStatus = String.format(Locale.getDefault(), "%d%%",
                                    Integer.valueOf(100 - (int) (ratio * 100.0)));
                        }
                        deviceInfo.setStorage(memoryStatus);
                    } else {
                        host.getActivity().runOnUiThread(new RefreshRunnable(listener));
                    }
                    host.updateState(code != 0 ? -1 : 13);
                }
                return;
            }
            case 12: {
                // Gateway counterpart of case 11, with the same listener guard, storage text and
                // final state, using DeviceSettings, BluetoothStateTask and CallbackRunner.
                String settings = host.gatewayService.device.getFwVersion();
                DeviceSettingsWriter.saveFirmwareVersion(host.getContext(), host.deviceInfo.uniqueId, settings);
                ConnectDialogFragment.ConnectDialogListener listener = host.getSettingsListener();
                if (listener != null) {
                    if (code == 0) {
                        DeviceSettings gatewaySettings = (DeviceSettings) extra;
                        host.applyGatewaySettings(gatewaySettings);
                        host.getActivity().runOnUiThread(new BluetoothStateTask(host, listener, gatewaySettings));
                        DeviceInfo deviceInfo;
                        String memoryStatus;
                        if (gatewaySettings.cyclicLogEnabled) {
                            deviceInfo = host.deviceInfo;
                            memoryStatus = host.getString(com.pelvador.igotugps.R.string.str_title_cyclic);
                        } else {
                            MemoryUsage usage = host.gatewayService.firmwareInfo;
                            double ratio = (double) usage.recordsUsed / usage.recordsTotal;
                            deviceInfo = host.deviceInfo;
                            memoryStatus = String.format(Locale.getDefault(), "%d%%",
                                    Integer.valueOf(100 - (int) (ratio * 100.0)));
                        }
                        deviceInfo.setStorage(memoryStatus);
                    } else {
                        host.getActivity().runOnUiThread(new CallbackRunner(listener));
                    }
                    host.updateState(code != 0 ? -1 : 13);
                }
                return;
            }
            case 13: {
                host.updateState(code != 0 ? -1 : doneState);
                return;
            }
            default: {
                // Sets state 13 whatever the code, after removing the timeout.
                Logger.log("onGW1PowerOff => " + code, "e");
                host.watchdog.removeCallbacks(host.timeoutRunnable);
                host.updateState(13);
                return;
            }
        }

    }

    /**
     * Types 3, 7 and 10 report log download progress as state 6 with the label "ScanLog", none or
     * "DL". Any other type is treated as firmware upgrade progress.
     */
    @Override
    public final void onProgress(ProgressState progress) {
        ConnectDialogFragment host = this.host;
        switch (this.type) {
            case 3:
                Logger.log("downloadScanLogRecords progress: " + progress, "e");
                host.updateState(6);
                host.updateDownloadProgress(progress.getPercent(), "ScanLog");
                // Reaching max is only logged; no state changes here on completion.
                if (progress.position >= progress.max) {
                    Logger.log("Cur pos:" + progress.position + " max:" + progress.max, "e");
                }
                return;
            case 7:
                host.updateState(6);
                host.updateDownloadProgress(progress.getPercent(), "");
                if (progress.position >= progress.max) {
                    Logger.log("Cur pos:" + progress.position + " max:" + progress.max, "e");
                }
                return;
            case 10:
                Logger.log("onDownloadGW1DLLogData progress: " + progress, "e");
                host.updateState(6);
                host.updateDownloadProgress(progress.getPercent(), "DL");
                if (progress.position >= progress.max) {
                    Logger.log("Cur pos:" + progress.position + " max:" + progress.max, "e");
                }
                return;
            default:
                Logger.log("updateFirmware progress:" + progress.max + " - " + progress.position, "e");
                // Position and max are cast to int for the ProgressBar, and Locale.US keeps the
                // percentage formatting independent of the device locale.
                host.progressBar.setMax((int) progress.max);
                host.progressBar.setProgress((int) progress.position);
                host.messageView.setText(String.format(Locale.US,
                        host.getString(com.pelvador.igotugps.R.string.str_msg_upgrading_firmware),
                        Float.valueOf(progress.getPercent())));
                host.updateState(9);
        }

    }

    @Override
    public final void onResult(StatusInfo status) {
        ConnectDialogFragment host = this.host;
        switch (this.type) {
            case 7:
                // the tracker's download (DownloadRole)
                handleDownloadRecordsState(status);
                return;
            case 2: {
                Logger.log("downloadScanLogRecords result.status:" + status.status, "e");
                boolean success = status.status == 0;
                int state = status.state;
                boolean hasData = state == 2 && success;
                // && binds tighter than ||, so the download is done on state 0 with any status, or
                // on state 1 with a failure.
                boolean isDone = state == 0 || state == 1 && !success;
                if (state == 1 && success) {
                    // A new download clears the batch time and data flag, so only data from this
                    // run gets a timestamp stored at the end.
                    host.lastBatchTime = 0L;
                    host.hasScanLogData = false;
                    host.updateState(6);
                } else {
                    if (hasData) {
                        ArrayList items = status.list;
                        if (items != null) {
                            Logger.log("onDownloadGW1ScanLogData hasData result.items => " + items, "e");
                            Logger.log("onDownloadGW1ScanLogData dbBatchTime => " + status.time, "e");
                            // Each batch overwrites lastBatchTime, keeping the latest one. A
                            // failed or list-less state-2 result matches no branch and is ignored.
                            host.lastBatchTime = status.time;
                            host.hasScanLogData = true;
                            return;
                        }
                    }
                    if (isDone) {
                        Logger.log("onDownloadGW1ScanLogData hasDone dbBatchTime => " + status.time, "e");
                        if (host.hasScanLogData) {
                            host.lastBatchTime = status.time;
                            String address = host.deviceInfo.address;
                            long batchTime = host.lastBatchTime;
                            // The preferences file is named after the device address, so each
                            // device keeps its own last batch time; apply writes in the
                            // background. The completion task runs whether or not data arrived.
                            host.requireContext().getSharedPreferences(address, Context.MODE_PRIVATE).edit()
                                    .putLong("KEY_SCAN_LOG_LAST_BATCH_TIMESTAMP", batchTime).apply();
                        }
                        host.requireActivity().runOnUiThread(new DownloadDelayTask(host));
                    }
                }
                return;
            }
            // Same download sequence as case 2, for the DL log, with its own flag, preference key
            // and completion task.
            default: {
                boolean success = status.status == 0;
                int state = status.state;
                boolean started = state == 1 && success;
                boolean hasData = state == 2 && success;
                boolean isDone = state == 0 || state == 1 && !success;
                Logger.log("downloadDlLogRecords result.status:" + status.status, "e");
                if (started) {
                    host.lastBatchTime = 0L;
                    host.hasDlLogData = false;
                    host.updateState(6);
                } else {
                    if (hasData) {
                        ArrayList items = status.list;
                        if (items != null) {
                            Logger.log("onDownloadGW1DLLogData hasData result.items => " + items, "e");
                            Logger.log("onDownloadGW1DLLogData dbBatchTime => " + status.time, "e");
                            host.lastBatchTime = status.time;
                            host.hasDlLogData = true;
                            return;
                        }
                    }
                    if (isDone) {
                        Logger.log("onDownloadGW1DLLogData hasDone dbBatchTime => " + status.time, "e");
                        if (host.hasDlLogData) {
                            host.lastBatchTime = status.time;
                            String address = host.deviceInfo.address;
                            long batchTime = host.lastBatchTime;
                            host.requireContext().getSharedPreferences(address, Context.MODE_PRIVATE).edit()
                                    .putLong("KEY_DL_LOG_LAST_BATCH_TIMESTAMP", batchTime).apply();
                        }
                        host.requireActivity().runOnUiThread(new DlLogDoneTask(host));
                    }
                }
                return;
            }
        }

    }

    /**
     * Tracks the waypoint timestamp of a record download: state 1 clears it, and each successful
     * state-2 result with a nonzero time overwrites it. State 0 calls onRecordsDownloaded whatever
     * the status, a failed state 1 or 2 sets -1, and successful ones change no state.
     */
    public final void handleDownloadRecordsState(StatusInfo status) {
        ConnectDialogFragment host = this.host;
        Logger.log("downloadRecords state:" + status.state, "e");
        int state = status.state;
        if (state == 1) {
            host.dlFirstWaypointTimestamp = 0L;
        }
        if (state == 2 && status.status == 0 && status.time != 0L) {
            synchronized (host) {
                host.dlFirstWaypointTimestamp = status.time;
                Logger.log("mDlFirstWaypointTimestamp :" + host.dlFirstWaypointTimestamp, "e");
            }
        }
        int currentState = status.state;
        if (currentState == 0) {
            host.onRecordsDownloaded();
        } else if ((currentState == 1 || currentState == 2) && status.status != 0) {
            host.updateState(-1);
        }

    }

    /**
     * Background task completion: type 17 ends waypoint optimisation, any other type the list
     * creation. In both, the result is only cast and logged and the state becomes 13. The cast
     * sits outside the try, so only exceptions from updateState are caught.
     */
    @Override
    public final void onResult(Object result) {
        switch (this.type) {
            case 17: {
                ArrayList list = (ArrayList) result;
                Logger.log("TaskOptimizeWaypoint end", "e");
                try {
                    this.host.updateState(13);
                } catch (Exception e) {
                    Logger.error("Exception: ", e, "e");
                }
                return;
            }
            default: {
                List list = (List) result;
                Logger.log("createSelsaRaList end:" + list, "e");
                try {
                    this.host.updateState(13);
                } catch (Exception e) {
                    Logger.error("Exception: ", e, "e");
                }
                return;
            }
        }
    }

    /**
     * Maps a firmware transfer result to a dialog state: a nonzero status gives -1, state 1 gives
     * 9, and state 0 with a null payload gives 13. State 0 with a payload, or any other state,
     * returns unchanged. Logging happens only for state 0 or a failed state 1.
     */
    public final void handleFirmwareUpdateState(TransferState result) {
        ConnectDialogFragment host = this.host;
        int state = result.state;
        if (state == 0 || state == 1 && result.status != 0) {
            Logger.log("updateFirmware state:" + result.status + ", result:" + result, "e");
        }
        int newState;
        if (result.status != 0) {
            newState = -1;
        } else {
            int phase = result.state;
            if (phase == 1) {
                newState = 9;
            } else {
                if (phase != 0 || result.payload != null) {
                    return;
                }
                newState = 13;
            }
        }
        host.updateState(newState);
    }

}
