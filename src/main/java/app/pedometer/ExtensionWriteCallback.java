/*
 * Completion hook for the extension-notification write (command 0x13 sent from PedometerRole). It
 * logs the fixed extension flags with the task status and reports to an optional listener.
 */
package app.pedometer;

import app.ble.BleTask;
import app.ble.TaskCallback;
import sdk.App;

public final class ExtensionWriteCallback implements TaskCallback {
    /**
     * These flags are constants that only appear in the log line; they do not shape the command
     * that was written.
     */
    public final boolean rscExtEnabled = true;
    public final boolean ppgExtEnabled = false, accExtEnabled = false;
    public final QbProtocol.CommandCallback listener;

    public ExtensionWriteCallback() {
        this.listener = null;
    }

    @Override
    public void onComplete(BleTask task) {
        if (task.state.isDone()) {
            int status = task.status;
            App.logger.debug("t0", "[QB] writeRscExtensionNotification, rscExt=%b, ppgExt=%b, accExt=%b, status=%s",
                    rscExtEnabled, ppgExtEnabled, accExtEnabled, status);
            if (listener != null) {
                listener.onResult(task.id, null, null, status);
            }
        }
    }
}
