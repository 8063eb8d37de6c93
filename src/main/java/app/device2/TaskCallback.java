package app.device2;

import app.dfu.ScanTask;
import app.dfu.StatusInfo;
import app.dralania.DralaNiaPoller;
import app.dralania.StatusCallback;

/**
 * A start parked until the role is ready (ScanTask.statusCallback). Kind 5 (GtwProfile.fetchRecords)
 * starts the scan-entry polling of a DralaNiaPoller, or reports the failed ready status.
 */
public final class TaskCallback implements ScanTask.StatusListener {

    public final int kind;
    public final Object target;
    public final Object callback;

    public TaskCallback(int kind, Object target, Object callback) {
        this.kind = kind;
        this.target = target;
        this.callback = callback;
    }

    @Override
    public final void onStatus(int status) {
        switch (kind) {
            default: {
                DralaNiaPoller poller = (DralaNiaPoller) target;
                StatusCallback statusCallback = (StatusCallback) callback;
                if (status == 0) {
                    poller.startPolling(statusCallback);
                } else {
                    statusCallback.onResult(new StatusInfo(status, 1, true));
                }
            }
        }
    }
}
