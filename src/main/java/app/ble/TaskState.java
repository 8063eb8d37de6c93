/*
 * Lifecycle states of a task.
 */
package app.ble;

public enum TaskState {
    CREATED, QUEUED, PREPARED, EXECUTING, EXECUTING_RETRY, SUCCEEDED, CANCELLED, TIMEOUT, FAILED;
    TaskState() {
    }
    /**
     * Example: EXECUTING_RETRY has ordinal 4 and is not done; SUCCEEDED (5) through FAILED (8) are
     * done.
     */
    public final boolean isDone() {
        // SUCCEEDED 及之后的状态为终态
        return ordinal() > 4;
    }
}
