package app.dralania;

import java.util.BitSet;

import app.ble.profile.ResultCallback;

/**
 * Register reads of DralaNiaPoller: kind 0 the pending bitmap of the scan entries (a BitSet), any
 * other kind the record index that ends its scan-log download (an Integer).
 */
public final class RecordIndexCallback implements ResultCallback {

    public final DralaNiaPoller poller;
    public final int kind;

    public RecordIndexCallback(DralaNiaPoller poller, int kind) {
        this.poller = poller;
        this.kind = kind;
    }

    @Override
    public final void onResult(long time, byte[] data, Object result, int status) {
        DralaNiaPoller poller = this.poller;
        switch (kind) {
            case 0:
                if (status != 0) {
                    poller.onDownloadError(status, false);
                    return;
                }
                // an empty reply is an empty bitmap: nothing pending, look again later
                poller.dralaNiaBitset = result != null ? (BitSet) result : new BitSet();
                poller.readNextDralaNia(-1);
                return;
            default:
                if (status != 0) {
                    poller.onStartDownload(status, null);
                    return;
                }
                poller.mExcludedEndRecIndex = (Integer) result;
                poller.enterDownloadPhase();
        }
    }
}
