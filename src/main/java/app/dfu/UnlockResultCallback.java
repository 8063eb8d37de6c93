/*
 * Finishes the unlock sequence after the authorization state has been read. It turns the read's
 * boolean result into a single status for the caller and reports it under the original unlock
 * task's id rather than the read's handle.
 */
package app.dfu;

import app.ble.BleTask;
import app.ble.profile.ResultCallback;
import sdk.App;

/**
 * Callback invoked after the authorization state is read
 * to verify whether the unlock command succeeded.
 *
 * Reports status 0 when the device reports unlocked, otherwise 0x89.
 */
public final class UnlockResultCallback implements ResultCallback {
    public final GtAccess owner;
    public final ResultCallback callback;
    public final BleTask command;

    public UnlockResultCallback(GtAccess instance,
                                long value,
                                ResultCallback delegate,
                                BleTask task) {
        owner = instance;
        callback = delegate;
        command = task;
    }

    @Override
    public void onResult(long handle,
                         byte[] data,
                         Object result,
                         int status) {
        ResultCallback cb = callback;
        GtAccess gtAccess = owner;
        // A failed read short-circuits before the cast, so result is only unboxed on success. Any
        // failure or a false result gives 0x89, and the session's connected flag is set to the
        // opposite of the unlocked outcome.
        boolean authUnlocked = status == 0 && (Boolean) result;
        int errorCode = 0;
        if (!authUnlocked) {
            errorCode = 0x89;
        }
        gtAccess.session.connected = !authUnlocked;
        App.logger.info("GtAccess", "[GTR] onUnlockDevice, status=%d(%d)", errorCode, status);
        ResultCallback.callWith(cb, command.id, null, null, errorCode);
    }
}
