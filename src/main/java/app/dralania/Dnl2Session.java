package app.dralania;

import app.callback.CallbackDispatcher;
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
public final class Dnl2Session extends AbstractDownloadSession {

    public Dnl2Session(GtClientService service) {
        super(ScanTask.DeviceType.DNL2, service, new FlashRegion(0x080000, 0x780000));
    }

    @Override
    public final void probeLastRecord() {
        App.logger.info("[DL1] probeLastRecordPosition", "b");
        ((Gw1Session) protocol).readAuthStateEx(new CallbackDispatcher(12, this));
    }

    @Override
    public final void createScheduler() {
        scheduler = new UploadTask(this);
    }
}
