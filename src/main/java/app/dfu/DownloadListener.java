package app.dfu;

import app.ble.BleTask;
import app.ble.TaskCallback;
import tracklog.TrackSegment;
import sdk.App;

public final class DownloadListener implements TaskCallback {
    public final DownloadRole downloader;

    public DownloadListener(DownloadRole downloadRole) {
        this.downloader = downloadRole;
    }

    @Override
    public final void onComplete(BleTask bleTask) {
        // Locked on the downloader so the cancelled and opened checks and onSegment all see the
        // same state.
        synchronized (this.downloader) {
            // Failed tasks are dropped silently here and reported through some other path.
            if (bleTask.state != app.ble.TaskState.SUCCEEDED) {
                return;
            }
            if (this.downloader.cancelled) {
                App.logger.warning("[DNL] Aborted!", "k");
                return;
            }
            if (!this.downloader.opened) {
                App.logger.error("[DNL] Not open!", "k");
                return;
            }
            GtAccess.ReadRequest readRequest = (GtAccess.ReadRequest) bleTask.getData(GtAccess.ReadRequest.class);
            TrackSegment layout = readRequest.layout;
            this.downloader.onSegment(layout, readRequest, bleTask.status);
        }
    }
}
