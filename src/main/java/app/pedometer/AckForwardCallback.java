/*
 * Task-completion hook that, once a BLE task is done, reports the task id and status to an
 * acknowledgement listener with no payload; a null listener skips the report.
 */
package app.pedometer;

import app.ble.BleTask;
import app.ble.TaskCallback;

public final class AckForwardCallback implements TaskCallback {
    public final QbProtocol.CommandCallback ackListener;

    public AckForwardCallback() {
        this.ackListener = null;
    }

    @Override
    public void onComplete(BleTask task) {
        // The listener gets no data or argument, only the id and status, and only after the task
        // state is done.
        if (task.state.isDone() && ackListener != null) {
            ackListener.onResult(task.id, null, null, task.status);
        }
    }
}
