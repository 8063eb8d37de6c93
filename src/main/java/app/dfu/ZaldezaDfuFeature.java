package app.dfu;

import android.content.Context;
import android.content.res.AssetManager;

import com.pelvador.qbsdk.blekit.profile.client.zaldeza.GtModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import app.ble.profile.BatteryService;
import app.ble.profile.BleClientProfile;
import app.ble.profile.GattServiceProfile;
import app.ble.profile.ResultCallback;
import app.database.DeviceRecord;
import app.dralania.StatusCallback;
import app.support.ProgressListener;
import app.zaldeza.ProbeState;
import app.zaldeza.SharedState;
import log.Logger;
import ble.BleDevice;
import sdk.App;

public final class ZaldezaDfuFeature extends BleClientProfile {
    public ZaldezaDfuFeature() {
        super(1, "GTR");
        // Battery notifications are turned off for this profile.
        BatteryService batteryService = (BatteryService) findService(BatteryService.serviceUuid);
        if (batteryService != null) {
            batteryService.notifyEnabled = false;
        }
    }

    @Override
    public final int resolveStatus(Object obj) {
        GtClientService gtClientService = (GtClientService) primaryService;
        int status = checkError(gtClientService);
        // Status 130 is changed to 1009 when the given id does not belong to the active role.
        if (status == 130 && obj != null) {
            ScanTask task = gtClientService.activeRole;
            if (task == null || task.connection != obj) {
                status = 1009;
            }
        }
        return status;
    }

    public final GtAccess getConnection() {
        ScanTask task = ((GtClientService) primaryService).activeRole;
        if (task == null) {
            return null;
        }
        return task.protocol;
    }

    /**
     * Cancels only when the downloader is active and not already cancelled, so onError(1004) fires
     * at most once.
     */
    public final void stopDownload() {
        DownloadRole downloadRole = ((GtClientService) primaryService).getRole(DownloadRole.class);
        if (downloadRole != null) {
            App.logger.debug("k", "[DNL] stopDownload, state=%s", downloadRole.state);
            if (downloadRole.state != ProbeState.NONE && !downloadRole.cancelled) {
                downloadRole.cancelled = true;
                downloadRole.onError(1004);
            }
        }
    }

    /**
     * Fails unless there is an active role and a device name. The metadata list is read from
     * assets once and cached as keys of loader.cache.
     */
    public final void checkFirmwareUpdates(ResultCallback resultCallback) {
        GtClientService gtClientService = (GtClientService) primaryService;
        ScanTask task = gtClientService.activeRole;
        if (task != null && task.isReady() && gtClientService.getDeviceName() != null) {
            AssetProfileLoader loader = SharedState.lock;
            Context context = App.context;
            BleDevice bleDevice = this.session;
            HashMap map = loader.cache;
            Set keys = map.keySet();
            FirmwarePackage.FirmwareMeta[] firmwareMetas;
            if (keys.size() != 0) {
                firmwareMetas = (FirmwarePackage.FirmwareMeta[]) keys.toArray(new FirmwarePackage.FirmwareMeta[0]);
            } else {
                AssetManager assets = context.getAssets();
                FirmwarePackage.FirmwareMeta[] assetMetas;
                try {
                    // Any read or JSON failure leaves an empty list, which then reports the device
                    // as up to date.
                    try (InputStream inputStreamOpen = assets.open("firmware/zaldeza/firmwares.json", 3)) {
                        Writer stringWriter = new StringWriter();
                        char[] cArr = new char[2048];
                        Reader bufferedReader = new BufferedReader(new InputStreamReader(inputStreamOpen, StandardCharsets.UTF_8));
                        while (true) {
                            int i10 = bufferedReader.read(cArr);
                            if (i10 == -1) {
                                break;
                            }
                            stringWriter.write(cArr, 0, i10);
                        }
                        String string = stringWriter.toString();
                        try {
                            JSONArray jSONArray = new JSONArray(string);
                            int length = jSONArray.length();
                            assetMetas = new FirmwarePackage.FirmwareMeta[length];
                            for (int i11 = 0; i11 < length; i11++) {
                                assetMetas[i11] = FirmwarePackage.FirmwareMeta.parse(jSONArray.getJSONObject(i11));
                            }
                        } catch (JSONException unused) {
                            assetMetas = new FirmwarePackage.FirmwareMeta[0];
                        }
                        for (FirmwarePackage.FirmwareMeta firmwareMeta : assetMetas) {
                            // Only the file name is kept, placed under the asset path.
                            firmwareMeta.file = new File("/android_asset/firmware/zaldeza", firmwareMeta.file.getName());
                        }
                    }
                } catch (IOException unused2) {
                    assetMetas = new FirmwarePackage.FirmwareMeta[0];
                }
                FirmwarePackage.FirmwareMeta[] extraMetas = new FirmwarePackage.FirmwareMeta[0];
                ArrayList<FirmwarePackage.FirmwareMeta> arrayList = new ArrayList<>(Arrays.asList(assetMetas));
                arrayList.addAll(Arrays.asList(extraMetas));
                // Keep only the newest version per model and hardware
                HashMap map2 = new HashMap<>();
                for (FirmwarePackage.FirmwareMeta fv : arrayList) {
                    String key = fv.model + fv.hardware;
                    FirmwarePackage.FirmwareMeta fvOld = (FirmwarePackage.FirmwareMeta) map2.get(key);
                    // On equal versions the entry seen first is kept.
                    if (fvOld != null && DeviceRecord.compareVersions(fv.version, fvOld.version) <= 0) {
                        continue;
                    }
                    map2.put(key, fv);
                }
                firmwareMetas = (FirmwarePackage.FirmwareMeta[]) map2.values().toArray(new FirmwarePackage.FirmwareMeta[0]);
                for (int i12 = 0; i12 < firmwareMetas.length; i12++) {
                    map.put(firmwareMetas[i12], null);
                }
            }
            DeviceRecord devInfo = (DeviceRecord) bleDevice.getDeviceCache().extra;
            FirmwarePackage.FirmwareMeta firmwareMeta;
            if (devInfo == null) {
                Logger.instance.write(Logger.Level.WARN, "e", "checkUpdates failed! No devInfo", null);
                firmwareMeta = null;
            } else {
                GtModel model = devInfo.model;
                String hardware = devInfo.hwVersion;
                String hw = hardware == null ? "" : hardware;
                firmwareMeta = Arrays.stream(firmwareMetas).filter(new FilterPredicate(0, model, hw)).findFirst().orElse(null);
                Logger.Level level = Logger.Level.DEBUG;
                if (firmwareMeta != null) {
                    String fwVersion = devInfo.getFwVersion();
                    String newVersion = firmwareMeta.version;
                    // An update is offered only when the newer version is strictly greater than
                    // the installed one.
                    if (DeviceRecord.compareVersions(newVersion, fwVersion) > 0) {
                        Object[] args = {devInfo.model, devInfo.getFwVersion(), newVersion, Boolean.FALSE};
                        Logger.instance.log(level, "e", "New FW available for %s: %s->%s (reVer=%b)", args);
                    } else {
                        Logger.instance.write(level, "e", "Device is up to date", null);
                        firmwareMeta = null;
                    }
                } else {
                    Logger.instance.write(level, "e", "Device is up to date", null);
                    firmwareMeta = null;
                }
            }
            postCallback(resultCallback, 0L, null, firmwareMeta, 0);
            return;
        }
        postFailure(null, resultCallback, "checkFirmwareUpdates");
    }

    public final DeviceRecord getDeviceInfo() {
        return ((GtClientService) primaryService).device;
    }

    public final void startUpdate(ResultCallback deviceCallbackHandler) {
        // A connected client is refused with 1301 without sending any command.
        if (((GtClientService) primaryService).connected) {
            ResultCallback.callWithCode(1301, deviceCallbackHandler);
            return;
        }
        getConnection().writeAuxCommand16(8388610, new CallbackWrapper(this, deviceCallbackHandler, 2));
    }

    @Override
    public final GattServiceProfile[] createServices() {
        return new GattServiceProfile[]{new GtClientService()};
    }

    /**
     * Downloads the track log into the waypoints (DownloadRole.downloadRecords). The callback
     * hears the start (state 1), each batch of new waypoints (state 2, list) and the end (state 0),
     * each with its status; progress counts the blocks. A download already running answers 1016.
     */
    public final void downloadRecords(int flags, StatusCallback callback, ProgressListener progress) {
        GtClientService gtClientService = (GtClientService) primaryService;
        DownloadRole running = gtClientService.getRole(DownloadRole.class);
        if (running != null && running.state != ProbeState.NONE) {
            callback.onResult(new StatusInfo(1016, 1, true));
            return;
        }
        gtClientService.setRole(ScanTask.DeviceType.DNL);
        DownloadRole downloadRole = gtClientService.getRole(DownloadRole.class);
        if (downloadRole == null) {
            callback.onResult(new StatusInfo(resolveStatus(ScanTask.DeviceType.DNL), 1, true));
        } else if (downloadRole.isReady()) {
            downloadRole.downloadRecords(flags, callback, progress);
        } else {
            // started by the role's ready hook
            downloadRole.statusCallback = status -> {
                if (status == 0) downloadRole.downloadRecords(flags, callback, progress);
                else callback.onResult(new StatusInfo(status, 1, true));
            };
        }
    }

    /**
     * Programs the settings into the tracker's flash and restarts it (GtAccess.writeDeviceSettings);
     * the callback gets the status (1301 while locked) before the restart is sent.
     */
    public final void writeDeviceSettings(TrackerSettings settings, ResultCallback resultCallback) {
        getConnection().writeDeviceSettings(settings, new CallbackWrapper(this, resultCallback, 0));
    }

    /**
     * Uploads the firmware into the DFU area and restarts the tracker (DfuUpdater, role DFU); the
     * listener hears start, phases and end, progress the bytes.
     */
    public final void updateFirmware(FirmwarePackage.FirmwareMeta firmware, UpdateStateListener listener, ProgressListener progress) {
        GtClientService gtClientService = (GtClientService) primaryService;
        gtClientService.setRole(ScanTask.DeviceType.DFU);
        DfuUpdater updater = gtClientService.getRole(DfuUpdater.class);
        if (updater == null) {
            listener.handleFirmwareUpdateState(new TransferState(resolveStatus(ScanTask.DeviceType.DFU), true));
            return;
        }
        UpdateStarter starter = new UpdateStarter(updater, new FirmwarePackage(firmware, null), listener, progress);
        // opened just now: its ready hook loads the flash regions, then starts the upload
        updater.statusCallback = starter;
    }

    // GtAccess.unlockDevice: status 0 when unlocked, 0x89 when the password is refused
    public final void unlock(String password, ResultCallback resultCallback) {
        getConnection().unlockDevice(password, new CallbackWrapper(this, resultCallback, 0));
    }

    public final void readConfig(ResultCallback resultCallback) {
        getConnection().readDeviceSettings(new CallbackWrapper(this, resultCallback, 1));
    }
}
