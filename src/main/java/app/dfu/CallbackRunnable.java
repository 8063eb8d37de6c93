package app.dfu;

import app.ble.BleTask;
import app.ble.ConnectionHolder;
import app.ble.TaskType;
import app.ble.GattTask;
import app.ble.profile.ResultCallback;

/**
 * Runnable that delivers a stored status to a callback.
 *
 * Variants:
 * - type 0: deliver result via callback
 * - type 1: deliver result via callback
 * - type 2: notify connection holder of reliable write result
 */
public final class CallbackRunnable implements Runnable {
    /**
     * 0 and 1 deliver the same result; any other value notifies the connection holder.
     */
    public final int kind;
    public final Object target;
    /**
     * For kinds 0 and 1 this must be a non-null BleTask, because its handle is read.
     */
    public final Object arg;
    public final int status;

    /**
     * Creates a callback snapshot.
     *
     * @param target  the callback or connection holder
     * @param arg     the finished task (or null)
     * @param status  the status to deliver
     * @param variant dispatch mode (see class javadoc)
     */
    public CallbackRunnable(Object target,
                            Object arg,
                            int status,
                            int variant) {
        kind = variant;
        this.target = target;
        this.arg = arg;
        this.status = status;
    }

    /**
     * The fields are fixed at construction, so the status posted is the one captured when the
     * runnable was built.
     */
    @Override
    public void run() {

        switch (kind) {
            case 0: {
                // Deliver result
                ResultCallback callback = (ResultCallback) target;
                BleTask execState = (BleTask) arg;
                ResultCallback.callWith(callback, execState.id, null, null, status);
                break;
            }

            case 1: {
                // Deliver result only
                ResultCallback callback = (ResultCallback) target;
                BleTask execState = (BleTask) arg;
                ResultCallback.callWith(callback, execState.id, null, null, status);
                break;
            }

            default: {
                // Notify connection holder of reliable write result
                ConnectionHolder holder = (ConnectionHolder) target;
                // If no task is pending when this runs, the result is dropped silently.
                GattTask gattOp = holder.manager.currentOperation;
                if (gattOp != null) {
                    TaskType type = TaskType.WRITE_RELIABLE;
                    // Reported as a reliable write with no data, carrying only the captured
                    // status.
                    gattOp.onTaskResult(type, null, status);
                }
                break;
            }
        }
    }
}
