package app.dralania;

import app.ble.profile.ResultCallback;
import app.dfu.GtClientService;
import app.dfu.ScanTask;
import app.quaveren.UploadTask;
import app.support.FlashRegion;
import sdk.App;

/**
 * DL1: downloads the logs the gateway collected from its linked trackers (type-14 blocks of its log
 * region) into waypoints per tracker address. The download ends before the record count that the
 * auth state reports.
 */
public final class Dnl2Session extends AbstractDownloadSession implements ResultCallback {

    public Dnl2Session(GtClientService service) {
        super(ScanTask.DeviceType.DNL2, service, new FlashRegion(0x080000, 0x780000));
    }

    @Override
    public final void probeLastRecord() {
        App.logger.info("[DL1] probeLastRecordPosition", "b");
        ((Gw1Session) protocol).readAuthStateEx(this);
    }

    @Override
    public final void createScheduler() {
        scheduler = new UploadTask(this);
    }

    // the auth state (CallbackDispatcher's default kind): its download record count ends DL1
    @Override
    public final void onResult(long time, byte[] data, Object result, int status) {
        AbstractDownloadSession session = this;
        if (status == 0) {
            session.mExcludedEndRecIndex = ((DeviceStatus) result).dlRecordCount;
            App.logger.debug("b", "[DL1] mExcludedEndRecIndex=", Integer.valueOf(session.mExcludedEndRecIndex));
            if (session.mExcludedEndRecIndex == -1) {
                App.logger.warn("b", "[DL1] Cannot find end of record index, status=%d. Will try to Full download!", Integer.valueOf(status));
            }
            session.enterDownloadPhase();
        } else {
            session.onStartDownload(status, null);
        }
    }
}
