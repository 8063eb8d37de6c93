/*
 * Serves several flash and memory steps, with kind and the payload's type set by the constructor
 * used. The byte-array constructor sets kind 1, the profile constructor sets kind 2, and the first
 * constructor takes its kind from the caller. onComplete logs and forwards the status of a flash
 * part write. onResult either chains a 4036-byte memory read after a config0 read, clears the
 * device's firmware cache before posting through the profile, or derives memory usage from a
 * device status. The int address serves as a read address, a bit mask or an offset depending on
 * the kind.
 */
package app.dfu;

import app.ble.BleTask;
import app.ble.TaskCallback;
import app.ble.profile.BleClientProfile;
import app.ble.profile.ResultCallback;
import app.dralania.DeviceStatus;
import app.dralania.Gw1Session;
import sdk.App;

/**
 * Dual-mode callback for flash and memory operations.
 *
 * When used as a TaskCallback, reports the flash part write completion.
 *
 * ResultCallback variants:
 * - type 0: after the config0 read, read the next memory block
 * - type 2: drop cached firmware if needed, then post the result
 * - other types: report memory usage from the device status
 */
public final class WriteFlashCallback implements ResultCallback, TaskCallback {
    public final int kind;
    /**
     * Holds a GtAccess, a BleClientProfile or a byte array depending on the constructor. Each path
     * casts it to the type its kind expects, so a kind and payload that do not match throw
     * ClassCastException.
     */
    public final Object payload;
    public final int address;
    public final ResultCallback callback;

    public WriteFlashCallback(GtAccess gtAccess,
                              ResultCallback listener,
                              int address,
                              int mode) {
        kind = mode;
        payload = gtAccess;
        callback = listener;
        this.address = address;
    }

    public WriteFlashCallback(int address,
                              ResultCallback listener,
                              BleClientProfile profile) {
        kind = 2;
        payload = profile;
        this.address = address;
        callback = listener;
    }

    public WriteFlashCallback(int address,
                              ResultCallback listener,
                              byte[] part) {
        kind = 1;
        this.address = address;
        payload = part;
        callback = listener;
    }

    @Override
    public void onComplete(BleTask task) {
        // onWriteFlashPart; payload holds the written bytes
        byte[] partDetail = (byte[]) payload;
        ResultCallback callback = this.callback;
        if (task.state.isDone()) {
            int result = task.status;
            // The length of the written bytes only feeds the log line. The callback receives the
            // task status with no data.
            int writeLength = partDetail.length;
            App.logger.info("GtAccess", "[GTR] onWriteFlashPart, address=0x%x, len=%d, status=%d",
                    address, writeLength, result);
            ResultCallback.callWith(callback, task.id, null, null, result);
        }
    }

    @Override
    public void onResult(long handle,
                         byte[] data,
                         Object result,
                         int status) {

        switch (kind) {
            case 0: {
                // config0 read finished; on success read the next memory block
                GtAccess gtAccess = (GtAccess) payload;
                ResultCallback callback = this.callback;
                // On failure the read data is forwarded with a null result and no second read is
                // started.
                if (status != 0) {
                    App.logger.warn("GtAccess", "[GTR] read config0 failed, status=%d", status);
                    ResultCallback.callWith(callback, handle, data, null, status);
                } else {
                    // The config0 bytes and the original callback go to the WriteCallback, which
                    // receives the result of the 4036-byte read starting at address.
                    WriteCallback verifyCb = new WriteCallback(gtAccess, data, callback);
                    int readLength = 4036;
                    gtAccess.readMemory(address, readLength, verifyCb);
                }
                break;
            }

            case 2: {
                // drop the cached firmware if needed, then post the result
                BleClientProfile profile = (BleClientProfile) payload;
                ResultCallback callback = this.callback;
                GtClientService session = (GtClientService) profile.primaryService;
                // Here address acts as a bit mask. The cache entry for the device name is deleted
                // only on success, when either bit of 0x802 is set (for example 0x800 or 0x002),
                // and when the device has a name.
                if (status == 0 && (address & 0x802) != 0 && session.getDeviceName() != null) {
                    FirmwareCache.deleteCache(session.getDeviceName());
                }
                // The result is posted through the profile in every case, after any cache
                // deletion.
                profile.postCallback(callback, handle, data, result, status);
                break;
            }

            default: {
                // report memory usage from the device status
                Gw1Session gattCallback = (Gw1Session) payload;
                ResultCallback callback = this.callback;
                MemoryUsage usage = null;
                if (status != 0) {
                    ResultCallback.callWith(callback, handle, data, null, status);
                } else {
                    DeviceStatus deviceStatus = (DeviceStatus) result;
                    int memUsed = deviceStatus.dlRecordCount;
                    // Total capacity is the sum of both range lengths, and used space is address
                    // plus the device's record count. For example, an address of 100 with 50
                    // records reports 150 used.
                    int available = gattCallback.primaryRange.length + gattCallback.secondaryRange.length;
                    usage = new MemoryUsage(available, address + memUsed);
                    ResultCallback.callWith(callback, handle, data, usage, status);
                }
                break;
            }
        }
    }
}
