/*
 * Reusable runnables owned by BleManager: kind 0 times out the running task (and arms itself again
 * when the task gets another attempt), and any other kind ends a deferral and tries to start the
 * next task.
 */
package app.ble;

public final class TaskQueueRunnable implements Runnable {
    public final int   kind;
    public final BleManager owner;

    public TaskQueueRunnable(BleManager owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // A task given another attempt gets its timeout again.
                BleTask task = owner.current;
                if (task != null && task.timeout()) {
                    BleUtils.postDelayed(owner.handler, this, owner.deferLock, task.config.timeout, true);
                }
                break;
            default:
                // Cleared first because scheduleNext returns at once while deferred is set.
                owner.deferred = false;
                owner.scheduleNext();
                break;
        }
    }
}
