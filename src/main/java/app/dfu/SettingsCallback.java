/*
 * Turns the results of settings, PHY, MTU, time and memory-usage operations into updates of the
 * session's shared state and database, then reports to the next callback. Each onComplete variant
 * ORs a bit into the session cache's doneMask, so the mask records which sync steps have finished.
 * The onResult variants store or parse TrackerSettings, restart the device after a successful
 * settings write, hand back the cached device record, or compute memory usage. Both methods switch
 * on the same kind, so one instance is used through one interface or the other.
 */
package app.dfu;

import app.support.FlashRegion;
import app.ble.BleTask;
import app.ble.TaskCallback;
import app.ble.profile.ResultCallback;
import app.database.DeviceRecord;
import app.database.EventRecord;
import app.database.RouteDatabase;
import com.pelvador.qbsdk.blekit.profile.client.zaldeza.GtModel;
import sdk.App;

/**
 * Multi-purpose callback for operations involving device settings,
 * memory usage and connection parameter changes.
 *
 * TaskCallback variants:
 * - type 2: onSetPreferredPhy
 * - type 4: onRequestMtuSize
 * - type 5: getPhy
 * - other types: onWriteDeviceTime
 *
 * ResultCallback variants:
 * - type 0: onReadDeviceSettings (store settings, persist to database)
 * - type 1: continue device parameter sync
 * - type 3: parse settings from raw data
 * - type 6: onWriteDeviceSettings (restart device on success)
 * - type 8: pass the cached device record
 * - other types: memory usage from the used count
 */
public final class SettingsCallback implements ResultCallback, TaskCallback {
    /**
     * Selects the branch in both methods. A value without its own case falls to each method's
     * default, which is the time write in onComplete and the memory usage in onResult.
     */
    public final int kind;

    public final GtAccess device;
    public final ResultCallback callback;

    public SettingsCallback(GtAccess access,
                            ResultCallback next,
                            int type) {
        this.kind = type;
        device = access;
        callback = next;
    }

    @Override
    public void onComplete(BleTask task) {
        ResultCallback cb = callback;
        GtAccess access = device;

        switch (kind) {
            default:  // onWriteDeviceTime
                if (task.state.isDone()) {
                    int code = task.status;
                    if (code == 0) {
                        // The time-write bit is set only on success. The PHY and MTU bits below
                        // are set for any finished task, whatever its status.
                        access.session.cache.doneMask |= 0x20;
                    }
                    App.logger.info("GtAccess", "[GTR] onWriteDeviceTime, status=%d", code);
                    ResultCallback.callWith(cb, task.id, null, null, code);
                }
                break;

            case 2:  // onSetPreferredPhy
                if (task.state.isDone()) {
                    int code = task.status;
                    device.session.cache.doneMask |= 0x4;
                    App.logger.info("GtAccess", "[GTR] onSetPreferredPhy, status=%d, Tx=0x%x, Rx=0x%x",
                            code, task.txPhy, task.rxPhy);
                    ResultCallback.callWith(cb, task.id, null, null, code);
                }
                break;

            case 4:  // onRequestMtuSize
                if (task.state.isDone()) {
                    int code = task.status;
                    GtAccess.SyncState info = access.session.cache;
                    info.doneMask |= 0x10;
                    int rawMtu = task.mtu;
                    // The clamp to 23 keeps the stored value at least 20. For example, an MTU of
                    // 247 stores 244, while a reported 0 stores 20.
                    int priority = Math.max(rawMtu, 23);
                    info.priority = priority - 3;  // ATT overhead
                    App.logger.info("GtAccess", "[GTR] onRequestMtuSize, status=%d, mtu=%d",
                            code, task.mtu);
                    ResultCallback.callWith(cb, task.id, null, null, code);
                }
                break;

            case 5:  // getPhy
                if (task.state.isDone()) {
                    int code = task.status;
                    GtAccess.SyncState info = access.session.cache;
                    info.doneMask |= 0x2;
                    // Only the receive PHY is kept; the transmit PHY is logged but not stored.
                    info.phyMode = task.rxPhy;
                    App.logger.info("GtAccess", "[GTR] getPhy, status=%d, Tx=0x%x, Rx=0x%x",
                            code, task.txPhy, task.rxPhy);
                    ResultCallback.callWith(cb, task.id, null, null, code);
                }
                break;
        }
    }

    @Override
    public void onResult(long handle,
                         byte[] data,
                         Object result,
                         int status) {
        ResultCallback cb = callback;
        GtAccess access = device;

        switch (kind) {
            case 0: {
                // onReadDeviceSettings: keep settings, update the device record and persist them
                TrackerSettings settings = (TrackerSettings) result;
                ResultCallback delegate = cb;
                // Nothing is stored when the read failed or no settings object came back, but the
                // callback is still called with the same status.
                if (status == 0 && settings != null) {
                    GtClientService session = access.session;
                    // The device record is renamed and saved again only when the alias differs, so
                    // an unchanged name causes no database write.
                    if (!session.device.getName().equals(settings.aliasName)) {
                        DeviceRecord record = session.device;
                        record.name = settings.aliasName;
                        RouteDatabase.addDeviceItem(null, record, false);
                    }
                    // The settings are kept on the session and also serialized to replace the
                    // device's event record, keyed by the device row id.
                    session.pendingInfo = settings;
                    long deviceId = session.device.rowId;
                    String serialized = settings.describe(false);
                    RouteDatabase.replaceDeviceEvent(deviceId, new EventRecord(serialized));
                }
                App.logger.info("GtAccess", "[GTR] onReadDeviceSettings, status=%d, settings=%s",
                        status, settings);
                ResultCallback.callWith(delegate, handle, data, settings, status);
                return;
            }

            case 1: {
                // Ignores the incoming status and data, and continues the sync with -1 and the
                // original next callback.
                access.syncNextDeviceParams(-1, callback);
                return;
            }

            case 3: {
                // parse settings from the raw data
                TrackerSettings settings = null;
                // Parsing runs only on success, with the raw bytes wrapped as the single element
                // of a two-dimensional array and the session's model passed in. A failure reports
                // null settings with the original status.
                if (status == 0) {
                    byte[][] bytes = {data};
                    GtModel preset = access.getModel();
                    access.getDeviceName();
                    settings = ScheduleCodec.parseSettings(bytes, preset);
                }
                ResultCallback delegate = cb;
                ResultCallback.callWith(delegate, handle, data, settings, status);
                return;
            }

            case 6: {
                // onWriteDeviceSettings
                ResultCallback delegate = cb;
                App.logger.info("GtAccess", "[GTR] onWriteDeviceSettings, status=%d", status);
                // The result is reported before the restart command is sent. The restart is
                // written with no callback, so its outcome is never reported.
                ResultCallback.callWith(delegate, handle, data, null, status);
                if (status == 0) {
                    String tag = "GtAccess";
                    String msg = "[GTR] restartDevice";
                    App.logger.info(msg, tag);
                    access.writeAuxCommand16(0x800000, null);
                }
                return;
            }

            case 8: {
                // pass the cached device record
                ResultCallback delegate = cb;
                GtClientService session = access.session;
                // Reports success with the session's device record, whatever status arrived.
                int okStatus = 0;
                ResultCallback.callWith(delegate, handle, data, session.device, okStatus);
                return;
            }

            default: {
                // memory usage from the used count
                ResultCallback delegate = cb;
                MemoryUsage usage = null;
                if (status == 0) {
                    // The result must be an Integer whenever the status is 0. Usage pairs the
                    // third flash region's length, as the total, with this used count, and stays
                    // null on failure.
                    int usedCount = (Integer) result;
                    FlashRegion thirdRegion = access.thirdRegion;
                    usage = new MemoryUsage(thirdRegion.length, usedCount);
                }
                ResultCallback.callWith(delegate, handle, data, usage, status);
                return;
            }
        }
    }
}
