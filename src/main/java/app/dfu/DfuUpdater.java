package app.dfu;

import android.os.Handler;

import app.ble.profile.GattServiceProfile;
import app.database.DeviceRecord;
import log.Logger;
import app.support.ProgressListener;
import app.support.ProgressState;
import sdk.App;

/**
 * Implements firmware update mode for GT request
 */
public final class DfuUpdater extends ScanTask {
    public FirmwarePackage config;
    public ProgressListener progressListener;
    public UpdateStateListener callback;
    public DeviceRecord devInfo;
    public int expectedSize;
    public int imageSize;
    public final Object lock = new Object();
    public final Handler handler = new Handler();
    public UploadState state = UploadState.NONE;

    public final void onStartUpdate(int i10, UpdateStateListener deviceCallbackHandler) {
        App.logger.debug("i", "[DFU] onStartUpdate, status=%d", i10);
        // A null handler falls back to the stored callback.
        if (deviceCallbackHandler == null) {
            deviceCallbackHandler = this.callback;
        }
        Handler handler = this.handler;
        if (deviceCallbackHandler != null) {
            handler.post(new ExecRunnable(deviceCallbackHandler, new TransferState(i10, true), 2));
        }
        // Any nonzero status undoes the start: it clears the session fields, cancels pending tasks
        // posted with lock, and restores the default role.
        if (i10 != 0) {
            this.config = null;
            this.devInfo = null;
            this.callback = null;
            this.progressListener = null;
            this.state = UploadState.NONE;
            handler.removeCallbacksAndMessages(this.lock);
            this.started = false;
            GtClientService gtClientService = this.characteristics;
            gtClientService.setRole(gtClientService.defaultRoleType);
        }
    }

    /**
     * The stop is always reported to the stored callback before that callback is cleared, so the
     * order matters.
     */
    public final void onStopUpdate(int i10) {
        App.logger.debug("i", "[DFU] onStopUpdate, status=%d", i10);
        UpdateStateListener deviceCallbackHandler = this.callback;
        Handler handler = this.handler;
        if (deviceCallbackHandler != null) {
            handler.post(new ExecRunnable(deviceCallbackHandler, new TransferState(i10, false), 0));
        }
        this.config = null;
        this.devInfo = null;
        this.callback = null;
        this.progressListener = null;
        this.state = UploadState.NONE;
        handler.removeCallbacksAndMessages(this.lock);
        this.started = false;
        GtClientService gtClientService = this.characteristics;
        gtClientService.setRole(gtClientService.defaultRoleType);
    }

    public final void onUpdateError(int i10) {
        App.logger.info("i", "[DFU] onUpdateError=%d", i10);
        GattServiceProfile gattServiceProfile = this.characteristics;
        // While disconnected, every error is reported as 1000.
        if (i10 != 1000 && !gattServiceProfile.profile.session.isConnected()) {
            App.logger.warn("i", "[DFU] onUpdateError, change status=%d (%d)", 1000, i10);
            i10 = 1000;
        }
        UpdateStateListener deviceCallbackHandler = this.callback;
        if (deviceCallbackHandler != null) {
            this.handler.post(new ExecRunnable(deviceCallbackHandler, new TransferState(this.state.phase, i10), 1));
        }
        // When still connected, the uploaded image is erased so stale flash is not read later; the
        // stop is then sent from the erase callback.
        if (gattServiceProfile.profile.session.isConnected()) {
            App.logger.debug("i", "[DFU] Trying to clear uploaded firmware image (%d bytes)", this.imageSize);
            GtAccess gtAccess = this.protocol;
            gtAccess.eraseFlashMemory(gtAccess.lastRegion.start, this.imageSize, new GtCallbackDispatcher(this, i10, 2));
        } else {
            App.logger.warning("[DFU] The firmware image remains in the flash memory, may cause wrong data download!!", "i");
            onStopUpdate(i10);
        }
    }

    public DfuUpdater(GtClientService gtClientService) {
        super(ScanTask.DeviceType.DFU, gtClientService);
        // kept across the tracker's restart, so that its version check runs after it
        this.persistent = true;
    }

    @Override
    public final void onRoleReady(int i10) {
        super.onRoleReady(i10);
        UploadState updateState = this.state;
        int error;
        // While uploading, only failures matter; success here is ignored because completion
        // arrives through DfuCallback.
        if (updateState == UploadState.UPLOADING) {
            if (i10 == 0) {
                return;
            }
            error = 1000;
        } else {
            if (updateState != UploadState.RESTARTING || i10 != 0) {
                return;
            }
            GtClientService gtClientService = this.characteristics;
            DeviceRecord deviceRecord = gtClientService.device;
            String fwVersion = deviceRecord != null ? deviceRecord.getFwVersion() : "";
            String fwVersion2 = this.devInfo.getFwVersion();
            Logger bleLogger = App.logger;
            Boolean bool = Boolean.FALSE;
            bleLogger.debug("i", "[DFU] check versions after updated: '%s' -> '%s', ignore=(%b,%b)", fwVersion2, fwVersion, bool, bool);
            // The update counts as successful only when the version reported after restart is
            // non-empty and differs from the one recorded before; otherwise error 1310 is raised.
            boolean z10 = !fwVersion.isEmpty() && !fwVersion.equals(fwVersion2);
            if (z10) {
                FirmwareCache.deleteCache(gtClientService.getDeviceName());
                // The bar is pushed to expectedSize so it reaches 100% on completion.
                reportProgress(this.expectedSize);
                onStopUpdate(0);
                return;
            }
            error = 1310;
        }
        onUpdateError(error);
    }

    public final void reportProgress(long j5) {
        ProgressListener progressListener = this.progressListener;
        if (progressListener != null) {
            this.handler.post(new CallbackRunnable2(progressListener, new ProgressState(j5, this.expectedSize), 0));
        }
    }

    public final void onUpdatePhase(TransferPhase updatePhase) {
        App.logger.debug("i", "[DFU] onUpdatePhase, phase=%s", updatePhase);
        UpdateStateListener deviceCallbackHandler = this.callback;
        if (deviceCallbackHandler != null) {
            this.handler.post(new ExecRunnable(deviceCallbackHandler, new TransferState(updatePhase, 0), 3));
        }
    }
}
