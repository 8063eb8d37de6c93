package app.dralania;

import java.util.ArrayList;

import app.ble.profile.ResultCallback;
import app.quaveren.DeviceStatus;
import sdk.App;

/**
 * Receives the scan entry at index (a ScanRecord2, null for a blank slot), reports it, and goes on
 * with the next pending index.
 */
public final class ScanLogCallback implements ResultCallback {

    public final DralaNiaPoller poller;
    public final int index;

    public ScanLogCallback(DralaNiaPoller poller, int index) {
        this.poller = poller;
        this.index = index;
    }

    @Override
    public final void onResult(long time, byte[] data, Object result, int status) {
        if (status != 0) {
            poller.onDownloadError(status, false);
            return;
        }
        if (result != null) {
            ArrayList items = new ArrayList(1);
            items.add(result);
            poller.notifyResults(items);
        }
        poller.readNextDralaNia(index);
    }

    /**
     * What the task callback kind 9 does with the reply of command 34: the 30-byte scan entry
     * becomes a ScanRecord2 that goes on to callback (a ScanLogCallback) as the result.
     */
    public static void onReadDralaNiaItem(ResultCallback callback, long time, byte[] data, int status) {
        DeviceStatus entry = status == 0 && data != null ? DeviceStatus.parse(0, data) : null;
        App.logger.debug("a", "[GWR] onReadDralaNiaItem, status=%d, item=%s", status, entry);
        ResultCallback.callWith(callback, time, data, entry != null ? entry.toRecord() : null, status);
    }
}
