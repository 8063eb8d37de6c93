/*
 * Adapts a finished BLE read task to the polling callback, passing the task id as the timestamp
 * along with the characteristic's current value and the task status.
 */
package app.pedometer;

import app.ble.BleTask;
import app.ble.TaskCallback;

public final class PollingResultCallback implements TaskCallback {
    public final PollingCallback pollingCallback;

    public PollingResultCallback(PollingCallback callback) {
        this.pollingCallback = callback;
    }

    @Override
    public void onComplete(BleTask task) {
        if (task.state.isDone()) {
            pollingCallback.onResult(task.id, task.characteristic.getValue(),
                    null, task.status);
        }
    }
}
