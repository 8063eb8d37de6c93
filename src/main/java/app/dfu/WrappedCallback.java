/*
 * Adapts three callback interfaces onto one class whose untyped callback, payload and owner fields
 * are cast according to kind. onComplete finishes an aux command write, may reset the session's
 * pending settings to model defaults, and may delay the final result. onStatus starts a download
 * once a status check reports 0. onResult chains a second flash write after a first one succeeds.
 */
package app.dfu;

import android.os.Handler;

import com.pelvador.qbsdk.blekit.profile.client.zaldeza.GtModel;

import app.ble.BleTask;
import app.ble.TaskCallback;
import app.ble.profile.ResultCallback;
import app.support.ProgressListener;
import app.database.DeviceRecord;
import app.dralania.AbstractDownloadSession;
import app.dralania.DralaNiaPoller;
import app.dralania.Dnl2Session;
import app.dralania.StatusCallback;
import app.dralania.Gw1Session;
import sdk.App;

public final class WrappedCallback implements TaskCallback, ResultCallback, ScanTask.StatusListener {
    /**
     * Each method tests its own kind value (0 in onComplete, 2 in onStatus, 1 in onResult) and
     * sends every other value to default, where callback is cast to the session subclass.
     */
    public final int kind;
    public final Object callback;
    public final int flags;
    public final Object payload;
    public final Object owner;

    public WrappedCallback(Object callback, int flags, Object payload, Object owner, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.flags = flags;
        this.payload = payload;
        this.owner = owner;
    }

    @Override
    public final void onComplete(BleTask abstractTask) {
        int flags = this.flags;
        switch (this.kind) {
            case 0: {
                GtAccess access = (GtAccess) this.callback;
                GtModel model = (GtModel) this.payload;
                ResultCallback resultCallback = (ResultCallback) this.owner;
                if (abstractTask.state.isDone()) {
                    int status = abstractTask.status;
                    boolean z = status == 0;
                    App.logger.debug("GtAccess", "[GTR] onWriteAuxCommand16, status=%d", status);
                    GtClientService gtClientService = access.session;
                    // 8388624 is 0x800010, so bits 0x800000 and 0x10 must both be set. On success
                    // the session's pendingInfo is replaced by defaults for the model and the
                    // device alias is cleared.
                    if (z && (flags & 0x800010) == 8388624) {
                        gtClientService.pendingInfo = ScheduleCodec.defaultSettings(model);
                        DeviceRecord device = gtClientService.device;
                        if (device != null) {
                            device.alias = "";
                        }
                    }
                    if (z && (flags & 2) != 0) {
                        GtAccess.SyncState cache = gtClientService.cache;
                        // longer wait when the first region is larger than 2 MiB
                        int delayMs = cache != null && cache.regions[0].length > 2097152 ? 47000 : 9000;
                        // new Handler() binds to the calling thread's Looper, so this must run on
                        // a thread that has one; with a null cache the wait is 9000 ms.
                        new Handler().postDelayed(new CallbackRunnable(resultCallback, abstractTask, status, 0), delayMs);
                    } else {
                        // Failures, and successes without bit 2, are reported at once with the
                        // task id and status.
                        ResultCallback.callWith(resultCallback, abstractTask.id, null, null, status);
                    }
                }
                // Tasks not yet done are ignored here.
                return;
            }
            default: {
                GtAccess access = (Gw1Session) this.callback;
                GtModel model = (GtModel) this.payload;
                ResultCallback resultCallback = (ResultCallback) this.owner;
                if (abstractTask.state.isDone()) {
                    int status = abstractTask.status;
                    boolean z = status == 0;
                    App.logger.debug("a", "[GWR] onWriteAuxCommand16, status=%d", status);
                    if (z && (flags & 0x800010) == 8388624) {
                        TrackerSettings settings = ScheduleCodec.defaultSettings(model);
                        GtClientService gtClientService = access.session;
                        gtClientService.pendingInfo = settings;
                        DeviceRecord device = gtClientService.device;
                        if (device != null) {
                            device.alias = "";
                        }
                    }
                    // Bits 0x2 and 0x800 each add a wait on top of a 1000 ms base. Example: 0x2
                    // alone waits 56000 ms, 0x800 alone 171000 ms, and both together 226000 ms.
                    if (z && (flags & 0x802) != 0) {
                        int delayMs = (flags & 2) != 0 ? 55000 : 0;
                        delayMs += 1000;
                        int totalMs = delayMs + ((flags & 0x800) != 0 ? 170000 : 0);
                        new Handler().postDelayed(new CallbackRunnable(resultCallback, abstractTask, status, 1), totalMs);
                    } else {
                        ResultCallback.callWith(resultCallback, abstractTask.id, null, null, status);
                    }
                }
                return;
            }
        }
    }

    @Override
    public final void onStatus(int i) {
        int flags = this.flags;
        switch (this.kind) {
            case 2: {
                AbstractDownloadSession session = (DralaNiaPoller) this.callback;
                StatusCallback downloadCallback = (StatusCallback) this.payload;
                ProgressListener progressListener = (ProgressListener) this.owner;
                // Status 0 starts the download with these flags and listeners; any other status
                // ends it with a StatusInfo carrying that status.
                if (i == 0) {
                    session.startDownload(flags, downloadCallback, progressListener);
                } else {
                    downloadCallback.onResult(new StatusInfo(i, 1, true));
                }
                return;
            }
            default: {
                AbstractDownloadSession session = (Dnl2Session) this.callback;
                StatusCallback downloadCallback = (StatusCallback) this.payload;
                ProgressListener progressListener = (ProgressListener) this.owner;
                if (i == 0) {
                    session.startDownload(flags, downloadCallback, progressListener);
                } else {
                    downloadCallback.onResult(new StatusInfo(i, 1, true));
                }
                return;
            }
        }
    }

    @Override
    public final void onResult(long j, byte[] bArr, Object obj, int i) {
        int flags = this.flags;
        switch (this.kind) {
            case 1: {
                GtAccess access = (GtAccess) this.callback;
                ResultCallback resultCallback = (ResultCallback) this.owner;
                byte[][] parts = (byte[][]) this.payload;
                // A failed write is forwarded with its bytes and status, which ends the chain.
                if (i != 0) {
                    App.logger.warn("GtAccess", "[GTR] write config0 failed, status=%d", i);
                    ResultCallback.callWith(resultCallback, j, bArr, null, i);
                } else {
                    // On success parts[1] is programmed with the same flags and handed the same
                    // final callback.
                    access.programFlashMemory(flags, parts[1], resultCallback, null);
                }
                return;
            }
            default: {
                GtAccess access = (Gw1Session) this.callback;
                ResultCallback resultCallback = (ResultCallback) this.owner;
                byte[][] parts = (byte[][]) this.payload;
                if (i != 0) {
                    App.logger.warn("a", "[GWR] write config1 failed, status=%d", i);
                    ResultCallback.callWith(resultCallback, j, bArr, null, i);
                } else {
                    // This branch programs parts[2] instead of parts[1].
                    access.programFlashMemory(flags, parts[2], resultCallback, null);
                }
                return;
            }
        }
    }

    /**
     * Typed constructor for onResult chains: payload holds the byte parts and owner the final
     * callback.
     */
    public WrappedCallback(GtAccess access, ResultCallback resultCallback, int flags, byte[][] parts, int kind) {
        this.kind = kind;
        this.callback = access;
        this.owner = resultCallback;
        this.flags = flags;
        this.payload = parts;
    }
}
