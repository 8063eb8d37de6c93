/*
 * Completion hook for the midnight-offset write. On success it sets bit 5 of the shared
 * sync-params mask, then logs and reports the status to an optional listener.
 */
package app.pedometer;

import app.ble.BleTask;
import app.ble.TaskCallback;
import sdk.App;

public final class MidnightOffsetCallback implements TaskCallback {
    public final QbDevice channel;
    public final QbProtocol.CommandCallback listener;

    public MidnightOffsetCallback(QbDevice d, QbProtocol.CommandCallback callback) {
        channel = d;
        listener = callback;
    }

    @Override
    public void onComplete(BleTask task) {
        if (task.state.isDone()) {
            int status = task.status;
            if (status == 0) {
                // Bit 5 (value 0x20) is set only on success; a failed write leaves it clear.
                channel.owner.syncParams.mask |= 0x20;
            }
            App.logger.debug("t0", "[QB] onWriteDeviceMidnightOffset, status=%d", status);
            if (listener != null) {
                listener.onResult(task.id, null, null, status);
            }
        }
    }
}
