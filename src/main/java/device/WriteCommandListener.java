package device;

import app.ble.BleTask;
import app.ble.TaskCallback;
import app.pedometer.QbDevice;
import sdk.App;

/** End of one QB command write (QbDevice.writeCommand): logged, then handed to the command's callback. */
public final class WriteCommandListener implements TaskCallback {
    public final QbDevice device;
    public final int cmd;
    public final TaskCallback callback;

    public WriteCommandListener(QbDevice device, int cmd, TaskCallback callback) {
        this.device = device;
        this.cmd = cmd;
        this.callback = callback;
    }

    @Override
    public void onComplete(BleTask task) {
        if (task.state.isDone()) {
            App.logger.debug("t0", "[QB] onWriteCommand, cmd=0x%x, status=%d (role=%s)", cmd, task.status, device.getRole());
        }
        if (callback != null) {
            callback.onComplete(task);
        }
    }
}
