package app.pedometer;

import app.ble.BleTask;
import app.ble.TaskCallback;
import sdk.App;

/**
 * Completion hook for a tracker-mode write that logs the mode and status, then passes the status
 * to the init-state command when one is given.
 */
public final class TrackerModeCallback implements TaskCallback {
    public final QbDevice channel;
    public final int mode;
    public final QbProtocol.CommandCallback listener;

    public TrackerModeCallback(QbDevice client, int value, InitStateCommand callback) {
        channel = client;
        // The mode is used only in the log line.
        mode = value;
        listener = callback;
    }

    @Override
    public void onComplete(BleTask task) {
        if (task.state.isDone()) {
            int status = task.status;
            App.logger.debug("t0", "[QB] onWriteTrackerMode, mode=%d, status=%d", mode, status);
            if (listener != null) {
                listener.onResult(task.id, null, null, status);
            }
        }
    }
}
