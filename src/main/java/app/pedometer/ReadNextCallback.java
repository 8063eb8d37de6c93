package app.pedometer;

import app.ble.BleTask;
import app.ble.TaskCallback;
import app.ble.TaskState;

/**
 * After command 0 has set the device's read address (QbDevice.writeReadingAddress), reads the
 * reply frame of the same cursor; a failed write goes to the callback as it is.
 */
public final class ReadNextCallback implements TaskCallback {
    public final QbDevice device;
    public final TaskCallback callback;

    public ReadNextCallback(QbDevice device, TaskCallback callback) {
        this.device = device;
        this.callback = callback;
    }

    @Override
    public void onComplete(BleTask task) {
        if (task.state == TaskState.SUCCEEDED) {
            device.readDataNext((SampleCursor) task.getData(SampleCursor.class), callback);
        } else if (task.state.isDone() && callback != null) {
            callback.onComplete(task);
        }
    }
}
