/*
 * Adapts low-level read results for GtAccess callers, with the kind given to the constructor
 * choosing the conversion for whichever interface is invoked. As a task callback, kind 0 copies
 * the bytes of a finished memory read and any other kind forwards only the status. As a result
 * callback, kind 2 turns the data into an int record count, kind 4 builds a bit set, and kind 3
 * and all others test whether the data is blank. Each path ends by handing the task id or handle
 * and the status to the wrapped callback.
 */
package app.dfu;

import app.ble.BleTask;
import app.ble.TaskCallback;
import app.ble.TaskState;
import app.ble.profile.ResultCallback;
import app.pedometer.AddressConverter;
import app.support.BtDataBuffer;
import java.util.BitSet;
import sdk.App;

/**
 * Dual-mode adapter implementing both TaskCallback and ResultCallback.
 *
 * When used as a TaskCallback, forwards the task status, for memory reads
 * together with the read bytes. When used as a ResultCallback, converts
 * the raw data into a count, a boolean check result or a bit set.
 */
public final class ReadResultCallback implements TaskCallback, ResultCallback {
    /**
     * Fixed at construction. onComplete only tells 0 apart from the rest, while onResult tells 2,
     * 3 and 4 apart from the rest.
     */
    public final int kind;
    public final ResultCallback callback;

    public ReadResultCallback(int mode,
                              ResultCallback target) {
        kind = mode;
        callback = target;
    }

    @Override
    public void onComplete(BleTask task) {

        switch (kind) {
            case 0: {
                // onReadMemory
                ResultCallback callback = this.callback;
                TaskState state = task.state;
                if (!state.isDone()) {
                    return;
                }

                int status = task.status;
                GtAccess.ReadRequest readRef = (GtAccess.ReadRequest) task.getData(
                        GtAccess.ReadRequest.class);
                // Data stays null when the status is non-zero. On success only payload.size bytes
                // are copied out, so a zero-length read still gives an empty, non-null array.
                byte[] data = null;
                if (status == 0) {
                    BtDataBuffer payload = readRef.buffer;
                    data = new byte[payload.size];
                    if (readRef.buffer.size > 0) {
                        System.arraycopy(readRef.buffer.data, 0, data, 0, payload.size);
                    }
                }
                App.logger.info("GtAccess", "[GTR] onReadMemory, status=%d", status);
                ResultCallback.callWith(callback, task.id, data, null, status);
                break;
            }

            default: {
                // forward the task status only
                ResultCallback callback = this.callback;
                TaskState state = task.state;
                if (!state.isDone()) {
                    return;
                }

                int result = task.status;
                ResultCallback.callWith(callback, task.id, null, null, result);
                break;
            }
        }
    }

    @Override
    public void onResult(long handle,
                         byte[] data,
                         Object result,
                         int status) {

        switch (kind) {
            case 2: {
                // onReadRecordCount
                ResultCallback callback = this.callback;
                // -1 marks a failed read. The count travels as the result object, and the raw
                // bytes are still forwarded alongside it.
                int count = -1;
                if (status == 0) {
                    count = AddressConverter.readInt32(0, data);
                }
                App.logger.info("GtAccess", "[GTR] onReadRecordCount, status=%d, count=%d",
                        status, count);
                ResultCallback.callWith(callback, handle, data, count, status);
                break;
            }

            case 3: {
                // convert raw bytes to boolean (blank or not)
                ResultCallback callback = this.callback;
                // data.length is only evaluated when the status is 0, so a failed read may pass
                // null data and simply reports false. The callback is invoked directly, not
                // through callWith.
                boolean probeResult = status == 0 && AddressConverter.isBlank(0, data.length, data);
                callback.onResult(handle, data, probeResult, status);
                break;
            }

            case 4: {
                // onReadDralaNiaBitset
                ResultCallback callback = this.callback;
                BitSet bitSet = null;
                // BitSet.valueOf treats bit 0 as the lowest bit of data[0], so a single byte 0x05
                // gives bits {0, 2}. Empty data or a failure leaves the bit set null.
                if (status == 0 && data.length != 0) {
                    bitSet = BitSet.valueOf(data);
                }
                App.logger.info("a", "[GWR] onReadDralaNiaBitset, status=%d, data=%s, bitSet=%s",
                        status, AddressConverter.bytesToHex(data, "-"), bitSet);
                ResultCallback.callWith(callback, handle, data, bitSet, status);
                break;
            }

            default: {
                // convert raw bytes to boolean (blank or not)
                ResultCallback callback = this.callback;
                // Same conversion as kind 3, so kind 0, kind 1 and any other unlisted kind also
                // report a blank check here.
                boolean writeResult = status == 0 && AddressConverter.isBlank(0, data.length, data);
                callback.onResult(handle, data, writeResult, status);
                break;
            }
        }
    }
}
