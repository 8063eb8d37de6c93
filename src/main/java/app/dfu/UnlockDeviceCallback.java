package app.dfu;

import app.ble.BleTask;
import app.ble.TaskCallback;
import app.ble.TaskState;
import app.ble.profile.ResultCallback;
import sdk.App;

/**
 * Chained callback for the device unlock sequence.
 *
 * After writing the unlock command, this callback checks the status
 * and on success reads the authorization state to confirm.
 * On failure, it reports the error directly.
 */
public final class UnlockDeviceCallback implements TaskCallback {
    public final GtAccess owner;
    /**
     * Passed to the verify callback, which does not keep it.
     */
    public final long timestamp;
    public final ResultCallback callback;

    public UnlockDeviceCallback(GtAccess instance,
                                long value,
                                ResultCallback listener) {
        owner = instance;
        timestamp = value;
        callback = listener;
    }

    @Override
    public void onComplete(BleTask task) {
        // Copies the fields into locals before the done check; a callback that is not yet done
        // returns without side effects.
        long expectedValue = timestamp;
        ResultCallback cb = callback;
        GtAccess gtAccess = owner;

        TaskState state = task.state;
        if (!state.isDone()) {
            return;
        }

        int code = task.status;
        // A zero write status does not confirm the unlock by itself; the authorization state is
        // read back and checked.
        if (code == 0) {
            // Unlock command succeeded, now read auth state to verify
            UnlockResultCallback verifyCb = new UnlockResultCallback(
                    gtAccess, expectedValue, cb, task);
            ValueDecoder surface = new ValueDecoder(0);
            String msg = "[GTR] readAuthState";
            App.logger.info(msg, "GtAccess");
            // The authorization state is read as 19 bytes at this fixed address, and the result
            // goes through ReadMemoryCallback into the verify step.
            gtAccess.readMemory(0xfffffe, 19, new ReadResultCallback2(surface, verifyCb, 0));
        } else {
            App.logger.info("GtAccess", "[GTR] onUnlockDevice, status=%d", code);
            // On a non-zero status the write status is reported directly and no read follows.
            ResultCallback.callWith(cb, task.id, null, null, code);
        }
    }
}
