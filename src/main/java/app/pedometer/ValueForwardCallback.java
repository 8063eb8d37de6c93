/*
 * Completion hook that passes a finished task's id, its characteristic's current value and its
 * status to a command listener; a null listener drops the result.
 */
package app.pedometer;

import app.ble.BleTask;
import app.ble.TaskCallback;

public final class ValueForwardCallback implements TaskCallback {
    public final QbProtocol.CommandCallback listener;

    public ValueForwardCallback(QbProtocol.CommandCallback callback) {
        listener = callback;
    }

    @Override
    public void onComplete(BleTask task) {
        if (task.state.isDone() && listener != null) {
            listener.onResult(task.id, task.characteristic.getValue(), null, task.status);
        }
    }
}
