package app.dralania;

import app.ble.BleUtils;
import app.ble.profile.ProfileTaskCallback;
import java.util.BitSet;

import sdk.App;
import app.dfu.GtAccess;
import app.dfu.GtClientService;
import app.dfu.ReadCommandCallback;
import app.dfu.ReadResultCallback;
import app.dfu.ResultForwarder;
import app.dfu.ScanTask;
import app.quaveren.UploadTask;
import app.zaldeza.ProbeState;
import app.support.FlashRegion;

/**
 * Polls a device-status bitmap and reads each flagged entry in turn, restricted to the flash range
 * passed to the superclass.
 */
public final class DralaNiaPoller extends AbstractDownloadSession {

    public final Object lock = new Object();

    public BitSet dralaNiaBitset;
    public long startTime2;

    public DralaNiaPoller(GtClientService service) {
        super(ScanTask.DeviceType.DNL, service, new FlashRegion(0x080000, 0x780000));
    }

    @Override
    public final void onRoleReady(int newState) {
        super.onRoleReady(newState);

        if (newState == 0 && state == ProbeState.POLLING)
            BleUtils.postDelayed(handler, new WakeupRunnable(this, 0), lock, 0, false);
    }

    /**
     * Only valid from the NONE state; any other state reports code 1014 through the callback and
     * leaves the session untouched.
     */
    public final void startPolling(StatusCallback callback) {
        ProbeState current = state;
        if (current != ProbeState.NONE) {
            App.logger.warn("d", "[DL0] startDownload failed! state=%s", current);
            onStartDownload(1014, callback);
            return;
        }

        App.logger.debug("d", "[DL0] startPolling, state=%s", current);

        this.listener = callback;
        options = 0;
        recordCount = 0;
        startTime = 0L;
        // Set before the first read so elapsed polling time counts from this call, not from the
        // first record.
        startTime2 = System.currentTimeMillis();
        active = true;

        requestDralaNiaBitset();
        onStartDownload(0, callback);
    }

    public final void requestDralaNiaBitset() {
        App.logger.info("[DL0] doGetDralaNiaBitset", "d");
        // State is set before the read and the bitmap cleared, so readNextDralaNia refuses to run
        // until a fresh bitmap arrives.
        state = ProbeState.POLLING;
        dralaNiaBitset = null;
        GtAccess session = (Gw1Session) protocol;
        RecordIndexCallback callback = new RecordIndexCallback(this, 0);
        App.logger.info("[GWR] readDralaNiaBitset", "a");
        session.readMemory(16777208, 16, new ReadResultCallback(4, callback));
    }

    /**
     * Scans forward from the slot after index; nextSetBit does not wrap, so only bits at or above
     * that slot are found.
     */
    public final void readNextDralaNia(int index) {
        if (state != ProbeState.POLLING || dralaNiaBitset == null) {
            App.logger.warn("d", "[DL0] doGetNextDralaNiaInRam failed! index=%d, state=%s, bitmap=%s", index, state, dralaNiaBitset);
            return;
        }
        App.logger.debug("d", "[DL0] doGetNextDralaNiaInRam, index=%d, loop=%b, state=%s", index, true, state);

        // Indices wrap around at 128
        int nextIndex = (index + 1) % 128;
        int nextBit = dralaNiaBitset.nextSetBit(nextIndex);
        App.logger.debug("d", "[DL0] Next dralaNia index=%d (%d)", nextBit, index);

        // No further set bit: retry after 1000 ms instead of reading, keeping the loop alive
        // without busy polling.
        if (nextBit < 0) {
            // Nothing pending from here on, check again in a second
            BleUtils.postDelayed(handler, new WakeupRunnable(this, 2), lock, 1000, false);
            return;
        }

        Gw1Session session = (Gw1Session) protocol;
        ScanLogCallback callback = new ScanLogCallback(this, nextBit);
        App.logger.debug("a", "[GWR] readDralaNiaItem, index=%d", nextBit);
        ProfileTaskCallback dispatcher = new ProfileTaskCallback(9, callback);
        ReadCommandCallback resultCallback = new ReadCommandCallback(session, dispatcher);
        // Command 34 takes the entry index as its option and expects a 30-byte reply.
        GtAccess.ReadRequest request = session.new ReadRequest(34, 0, 30, 0);
        request.done = true;
        App.logger.debug("GtAccess", "[GTR] readDataForCommand, cmd=0x%x, option=0x%x, readLen=%d", 34, nextBit, 30);
        session.sendCommandChecked(34, nextBit, null, true, request, new ResultForwarder(session, resultCallback, 1), dispatcher);
    }

    @Override
    public final void probeLastRecord() {
        App.logger.info("[DL0] probeLastRecordPosition", "d");
        protocol.readRecordCount(new RecordIndexCallback(this, 1));
    }

    @Override
    public final void createScheduler() {
        scheduler = new UploadTask(this);
    }
}
