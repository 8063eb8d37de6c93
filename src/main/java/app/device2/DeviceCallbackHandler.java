package app.device2;

import android.os.Handler;
import android.os.Looper;

import app.ble.profile.ResultCallback;
import app.callback.DeviceSettingsWriter;
import app.config.DeviceConfig;
import app.device.DeviceInfo;
import app.dralania.GatewayClientService;
import app.dralania.DeviceSettings;
import app.dfu.FirmwareUpdateResult;
import app.dfu.FirmwareUpdater;
import app.dfu.GtClientService;
import app.dfu.MemoryUsage;
import app.dfu.StatusInfo;
import app.dfu.TrackerDevice;
import app.dfu.TrackerSettings;
import app.gateway.GatewayDevice;
import app.prefs.PreferenceStore;
import app.profile.DeviceProfile;
import app.support.ProgressListener;
import app.support.ProgressState;
import app.task.PacketParser;
import log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// Consolidates the profile callback interfaces into a single implementer; the type selects the branch.
public final class DeviceCallbackHandler implements ResultCallback, app.dralania.StatusCallback, ProgressListener, PacketParser {
    public final int type;
    public final ConnectDialogFragment host;

    public DeviceCallbackHandler(ConnectDialogFragment host, int type) {
        this.type = type;
        this.host = host;
    }

    @Override
    public final void onResult(long timestamp, byte[] data, Object extra, int code) {
        int doneState = 13;
        ConnectDialogFragment host = this.host;
        switch (this.type) {
            case 0: {
                Logger.log("onClearGW1DeviceLog => " + code, "e");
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
                DeviceProfile profile;
                String settings;
                if (trackerService != null) {
                    profile = trackerService.getProfile();
                    settings = profile.serialize();
                    DeviceSettingsWriter.save(host.s(), host.deviceInfo.address, settings);
                } else {
                    GatewayClientService gatewayService = host.gatewayService;
                    if (gatewayService != null && gatewayService.getProfile() != null) {
                        profile = host.gatewayService.getProfile();
                        settings = profile.serialize();
                        DeviceSettingsWriter.save(host.s(), host.deviceInfo.address, settings);
                    }
                }
                if (code == 0) {
                    DeviceConfig config = (DeviceConfig) extra;
                    if (config instanceof TrackerSettings) {
                        host.applyTrackerSettings((TrackerSettings) config);
                    } else if (config instanceof DeviceSettings) {
                        host.applyGatewaySettings((DeviceSettings) config);
                    }
                    host.onSettingsLoaded();
                } else {
                    ConnectDialogFragment.SettingsListener listener = host.getSettingsListener();
                    if (listener != null) {
                        listener.onLoadFailed();
                    }
                }
                return;
            }
            case 4: {
                Logger.log("onClearGW1DeviceLog => " + code, "e");
                host.onLogCleared();
                host.watchdog.cancel(host.timeoutRunnable);
                host.progressBar.setProgress(100);
                host.updateState(code != 0 ? -1 : doneState);
                return;
            }
            case 5: {
                Logger.log("checkFirmwareUpdates status:" + code + " object:" + extra, "e");
                if (code == 0 && extra instanceof FirmwareUpdater.UpdateInfo) {
                    new Handler(Looper.getMainLooper()).postDelayed(new FirmwareUpdateAvailableTask(host, extra), 300L);
                } else {
                    host.handler.postDelayed(new NoFirmwareUpdateTask(host), 300L);
                }
                return;
            }
            case 8:
                host.watchdog.cancel(host.timeoutRunnable);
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
                String settings = host.trackerService.getProfile().serialize();
                DeviceSettingsWriter.save(host.s(), host.deviceInfo.address, settings);
                ConnectDialogFragment.SettingsListener listener = host.getSettingsListener();
                if (listener != null) {
                    if (code == 0) {
                        TrackerSettings trackerSettings = (TrackerSettings) extra;
                        host.p().runOnUiThread(new TrackerSettingsLoadedTask(host, listener, trackerSettings));
                        DeviceInfo deviceInfo;
                        String memoryStatus;
                        if (trackerSettings.cyclic) {
                            deviceInfo = host.deviceInfo;
                            memoryStatus = host.z(com.pelvador.igotugps.R.string.str_title_cyclic);
                        } else {
                            MemoryUsage usage = ((TrackerDevice) host.trackerService.device).memoryUsage;
                            double ratio = (double) usage.used / usage.capacity;
                            deviceInfo = host.deviceInfo;
                            memoryStatus = String.format(Locale.getDefault(), "%d%%",
                                    Integer.valueOf(100 - (int) (ratio * 100.0)));
                        }
                        deviceInfo.setStorage(memoryStatus);
                    } else {
                        host.p().runOnUiThread(new TrackerSettingsFailedTask(listener));
                    }
                    host.updateState(13);
                }
                return;
            }
            case 12: {
                String settings = host.gatewayService.getProfile().serialize();
                DeviceSettingsWriter.save(host.s(), host.deviceInfo.address, settings);
                ConnectDialogFragment.SettingsListener listener = host.getSettingsListener();
                if (listener != null) {
                    if (code == 0) {
                        DeviceSettings gatewaySettings = (DeviceSettings) extra;
                        host.p().runOnUiThread(new GatewaySettingsLoadedTask(host, listener, gatewaySettings));
                        DeviceInfo deviceInfo;
                        String memoryStatus;
                        if (gatewaySettings.cyclicLogEnabled) {
                            deviceInfo = host.deviceInfo;
                            memoryStatus = host.z(com.pelvador.igotugps.R.string.str_title_cyclic);
                        } else {
                            MemoryUsage usage = ((GatewayDevice) host.gatewayService.device).memoryUsage;
                            double ratio = (double) usage.used / usage.capacity;
                            deviceInfo = host.deviceInfo;
                            memoryStatus = String.format(Locale.getDefault(), "%d%%",
                                    Integer.valueOf(100 - (int) (ratio * 100.0)));
                        }
                        deviceInfo.setStorage(memoryStatus);
                    } else {
                        host.p().runOnUiThread(new GatewaySettingsFailedTask(listener));
                    }
                    host.updateState(13);
                }
                return;
            }
            case 13: {
                host.updateState(code != 0 ? -1 : doneState);
                return;
            }
            default: {
                Logger.log("onGW1PowerOff => " + code, "e");
                host.watchdog.cancel(host.timeoutRunnable);
                host.updateState(13);
                return;
            }
        }

    }

    @Override
    public final void onProgress(ProgressState progress) {
        ConnectDialogFragment host = this.host;
        switch (this.type) {
            case 3:
                Logger.log("downloadScanLogRecords progress: " + progress, "e");
                host.updateState(6);
                host.updateDownloadProgress(progress.getPercent(), "ScanLog");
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
                host.progressBar.setMax((int) progress.max);
                host.progressBar.setProgress((int) progress.position);
                host.messageView.setText(String.format(Locale.US,
                        host.z(com.pelvador.igotugps.R.string.str_msg_upgrading_firmware),
                        Float.valueOf(progress.getPercent())));
                host.updateState(9);
        }

    }

    @Override
    public final void onResult(StatusInfo status) {
        ConnectDialogFragment host = this.host;
        switch (this.type) {
            case 2: {
                Logger.log("downloadScanLogRecords result.status:" + status.status, "e");
                boolean success = status.status == 0;
                int state = status.state;
                boolean hasData = state == 2 && success;
                boolean isDone = state == 0 || state == 1 && !success;
                if (state == 1 && success) {
                    host.lastBatchTime = 0L;
                    host.hasScanLogData = false;
                    host.updateState(6);
                } else {
                    if (hasData) {
                        ArrayList items = status.list;
                        if (items != null) {
                            Logger.log("onDownloadGW1ScanLogData hasData result.items => " + items, "e");
                            Logger.log("onDownloadGW1ScanLogData dbBatchTime => " + status.time, "e");
                            host.lastBatchTime = status.time;
                            host.hasScanLogData = true;
                            return;
                        }
                    }
                    if (isDone) {
                        Logger.log("onDownloadGW1ScanLogData hasDone dbBatchTime => " + status.time, "e");
                        host.lastBatchTime = status.time;
                        PreferenceStore store = PreferenceStore.getInstance(host.n0());
                        String address = host.deviceInfo.address;
                        long batchTime = host.lastBatchTime;
                        store.context.getSharedPreferences(address, 0).edit()
                                .putLong("KEY_SCAN_LOG_LAST_BATCH_TIMESTAMP", batchTime).apply();
                        host.m0().runOnUiThread(new DownloadDelayTask(host));
                    }
                }
                return;
            }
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
                            PreferenceStore store = PreferenceStore.getInstance(host.n0());
                            String address = host.deviceInfo.address;
                            long batchTime = host.lastBatchTime;
                            store.context.getSharedPreferences(address, 0).edit()
                                    .putLong("KEY_DL_LOG_LAST_BATCH_TIMESTAMP", batchTime).apply();
                        }
                        host.m0().runOnUiThread(new DlLogDoneTask(host));
                    }
                }
                return;
            }
        }

    }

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

    @Override
    public final void onTaskResult(Object result) {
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

    public final void handleFirmwareUpdateState(FirmwareUpdateResult result) {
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
                if (phase != 0 || result.firmware != null) {
                    return;
                }
                newState = 13;
            }
        }
        host.updateState(newState);
    }

}
