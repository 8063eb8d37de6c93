/*
 * Completion hook for a connection-priority write. It sets bit 2 of the shared sync-params mask
 * when the write succeeds, then reports the status to the sync listener. The priority flag is
 * fixed to high by the constructor, so success always sets the bit.
 */
package app.pedometer;

import app.ble.BleTask;
import app.ble.TaskCallback;
import sdk.App;

public final class ConnectionPriorityCallback implements TaskCallback {
    public final QbDevice channel;
    public final QbProtocol.CommandCallback listener;
    public final boolean highPriority;

    public ConnectionPriorityCallback(QbDevice d, SyncResultCallback callback) {
        channel = d;
        highPriority = true;
        listener = callback;
    }

    @Override
    public void onComplete(BleTask task) {
        if (task.state.isDone()) {
            int status = task.status;
            boolean highFlag = this.highPriority;
            if (status == 0) { // only update the flag on success
                FlagTracker params = channel.owner.syncParams;
                // Bit 2 (value 4) is set when high and cleared otherwise; for example, a mask of
                // 0x21 becomes 0x25 after a successful high-priority write.
                params.mask = highFlag ? (params.mask | 1 << 2) : (params.mask & ~(1 << 2));
            }
            App.logger.debug("t0", "[QB] onWriteConnectionPriority, hi=%b, status=%d", highFlag, status);
            // The listener is told the status even when the write failed and the mask was not
            // changed.
            if (listener != null) {
                listener.onResult(task.id, null, null, status);
            }
        }
    }
}
