/*
 * Waits delay milliseconds: execute posts a DelayedTask wrapping this task on the current
 * manager's handler, and the task has no device address and no callback.
 */
package app.ble;

import tasks.DelayedTask;

public final class WaitTask extends BleTask {

    public final int delay;

    public WaitTask(int millis) {
        super(TaskType.WAIT_NOP, TaskPriority.MEDIUM, null, null);
        this.delay = millis;
    }

    @Override
    public final int checkPreconditions() {
        // No conditions apply, so a wait is never rejected.
        return 0;
    }

    @Override
    public final void execute() {
        BleManager manager = BleTask.currentTask();
        DelayedTask task = new DelayedTask(5, this);
        BleUtils.postDelayed(manager.handler, task, null, delay, false);
    }
}
