package app.dfu;

import app.ble.profile.ResultCallback;
import app.dralania.RecordParser;
import app.dralania.Gw1Session;
import app.support.ProgressListener;
import sdk.App;

/**
 * Two-use callback whose four slots hold different types per use: onReady expects updater,
 * package, handler and listener, while onResult expects access, callback and two config byte
 * arrays.
 */
public final class UpdateStarter implements ScanTask.StatusListener, ResultCallback {
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    @Override
    public final void onStatus(int i10) {
        DfuUpdater updater = (DfuUpdater) first;
        FirmwarePackage firmwarePackage = (FirmwarePackage) second;
        UpdateStateListener callback = (UpdateStateListener) third;
        ProgressListener progressListener = (ProgressListener) fourth;
        if (i10 == 0) {
            int error;
            // A connected client is refused with 1301, and a state other than NONE gets 1014.
            if (updater.characteristics.connected) {
                App.logger.error("[DFU] startUpdate failed! ERR_DENIED", "i");
                error = 1301;
            } else {
                UploadState state = updater.state;
                if (state == UploadState.NONE) {
                    App.logger.debug("i", "[DFU] startUpdate, state=%s, info=%s", state, firmwarePackage.firmware);
                    updater.config = firmwarePackage;
                    updater.callback = callback;
                    updater.progressListener = progressListener;
                    GtAccess access = updater.protocol;
                    // Erase the last 8 KiB of the flash region before uploading
                    access.eraseFlashMemory(access.lastRegion.start - 8192, 8192, new DfuCallback(updater, 0));
                    // The running flag and the start report come after the erase is queued; the
                    // erase result then continues in DfuCallback kind 0.
                    updater.started = true;
                    updater.onStartUpdate(0, callback);
                    updater.onUpdatePhase(updater.state.phase);
                    updater.reportProgress(0L);
                    return;
                }
                App.logger.info("i", "[DFU] startUpdate failed! state=%s", state);
                error = 1014;
            }
            updater.onStartUpdate(error, callback);
        } else {
            // A failed ready status is passed straight to the caller, without running the reset
            // done by onStartUpdate.
            callback.handleFirmwareUpdateState(new TransferState(i10, true));
        }
    }

    @Override
    public final void onResult(long j5, byte[] bArr, Object obj, int i10) {
        Gw1Session access = (Gw1Session) first;
        ResultCallback callback = (ResultCallback) second;
        byte[] config0 = (byte[]) third;
        byte[] config1 = (byte[]) fourth;
        if (i10 != 0) {
            App.logger.warn("a", "[GWR] read config2 failed, status=%d", i10);
            ResultCallback.callWith(callback, j5, bArr, null, i10);
        } else {
            // The result is built from three config parts, with the bytes just read as the third,
            // and the transaction is ended only on success.
            byte[][] parts = {config0, config1, bArr};
            access.getClass();
            ResultCallback.callWith(callback, j5, bArr, RecordParser.parseConfig(parts), i10);
        }
    }

    public UpdateStarter(Object first, Object second, Object third, Object fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }
}
