/*
 * Drives a chunked read of a command's response. Each finished read task arrives in onComplete,
 * which asks the owning Gw1Session for the next chunk with itself as the callback while more data
 * remains. Otherwise it copies the collected buffer and reports it once to the observer, with the
 * task id and status.
 */
package app.dfu;

import app.ble.BleTask;
import app.ble.TaskCallback;
import app.ble.TaskState;
import app.ble.profile.ResultCallback;
import app.dralania.Gw1Session;
import app.support.BtDataBuffer;
import sdk.App;

/**
 * Callback that reads the response data of a command chunk by chunk
 * and forwards the collected data to the observer.
 */
public final class ReadCommandCallback implements TaskCallback {
    public final Gw1Session owner;
    public final ResultCallback observer;

    public ReadCommandCallback(Gw1Session gatt,
                               ResultCallback callback) {
        owner = gatt;
        observer = callback;
    }

    @Override
    public void onComplete(BleTask task) {
        TaskState state = task.state;
        // Tasks that are not done yet are ignored, so only the final state of each chunk is acted
        // on.
        if (!state.isDone()) {
            return;
        }

        int status = task.status;
        GtAccess.ReadRequest readChunk = (GtAccess.ReadRequest) task.getData(
                GtAccess.ReadRequest.class);

        // The loop ends on any one of these: a failed state, a non-zero status, a missing request,
        // or a totalLength of zero.
        if (state == TaskState.SUCCEEDED && status == 0
                && readChunk != null && readChunk.totalLength > 0) {
            // Read successful, continue reading response data
            owner.readDataNext(readChunk, this);
        } else {
            // Read failed or finished -- deliver result
            if (observer != null) {
                // A non-zero status gives the observer null data. On success exactly buf.size
                // bytes are copied, so an empty response yields a zero-length array rather than
                // null.
                byte[] data = null;
                if (status == 0) {
                    BtDataBuffer buf = readChunk.buffer;
                    data = new byte[buf.size];
                    if (readChunk.buffer.size > 0) {
                        System.arraycopy(readChunk.buffer.data, 0, data, 0, buf.size);
                    }
                }
                App.logger.info("GtAccess", "[GTR] onReadDataForCommand, status=%d", status);
                ResultCallback.callWith(observer, task.id, data, null, status);
            }
        }
    }
}
