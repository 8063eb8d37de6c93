/*
 * Base for every queued BLE operation, holding its settings, state, retry count, status and
 * result. BleManager starts a task by setting PREPARED and calling retry(), which validates and
 * posts an ActionRunnable; later retries repeat that from EXECUTING. Each ending (succeed, fail,
 * failOrRetry, timeout, cancel) acts only while GattRequestQueue's singleton exists and the task
 * is not done, then hands the task to BleManager.finishTask.
 */
package app.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ble.BleDevice;

import java.util.Locale;

/**
 * Base class for all BLE operations.
 */


public abstract class BleTask {

    /**
     * retry() reads retryInterval; BleManager reads timeout, successDelay and failureDelay.
     */
    public RetryPolicy config;

    public TaskState state;

    public int retryCount;

    public int status;

    /**
     * Set by cancel() on a queued task; scheduleNext later takes such a task and cancels it
     * instead of running it.
     */
    public boolean deferred;

    /**
     * Set once finishTask accepts the task, so later finish calls for it are ignored.
     */
    public boolean finished;

    public Object data;

    public BluetoothGattCharacteristic characteristic;

    public BluetoothGattDescriptor descriptor;

    public long stateTime;

    public int mtu;

    public int rssi;

    public int txPhy = 1;

    public int rxPhy = 1;

    public long id = -1;

   
    public final TaskCallback callback;

    public final TaskType type;

    public final TaskPriority priority;

    public final String deviceAddress;

    public BleTask(TaskType type, TaskPriority priority, String deviceAddress, TaskCallback callback) {
        this.type = type;
        this.priority = priority;
        this.callback = callback;
        this.deviceAddress = deviceAddress;
    }

    /**
     * Returns the singleton's BleManager, or null before GattRequestQueue.getInstance has run;
     * every ending method then does nothing.
     */
    public static @Nullable BleManager currentTask() {
        GattRequestQueue queue = GattRequestQueue.instance;
        return queue != null ? queue.queue : null;
    }

    /**
     * isInstance is false for null, so a missing result and a result of another type both give
     * null.
     */
    public final @Nullable Object getData(Class<?> dataType) {
        if (dataType.isInstance(data)) {
            return data;
        }
        return null;
    }

    public final void postCallback(int delay) {
        BleManager mgr = currentTask();
        if (mgr != null) {
            BleUtils.postDelayed(mgr.handler, this::execute, null, delay, false);
        }
    }

    public final void setState(@NonNull TaskState state) {
        // An unchanged state returns early, so the callback hears each transition once, whether it
        // is a done state or not.
        if (state == this.state) return;
        this.state = state;
        if (state == TaskState.CREATED || state == TaskState.EXECUTING) {
            long time = SystemClock.elapsedRealtime();
        } else if (state.isDone()) {
            stateTime = System.currentTimeMillis();
            long time = SystemClock.elapsedRealtime();
        }
        currentTask();
        state.isDone();
        if (callback != null) {
            callback.onComplete(this);
        }
    }

    public abstract int checkPreconditions();

    /**
     *
     * @param newTask The task is being enqueued.
     * @return true: The new task should be executed first.
     */
    public boolean shouldPreempt(BleTask newTask) {
        // Enum compareTo follows declaration order: true only when the new task is declared later
        // in TaskPriority and is a connect, disconnect or adapter on/off task.
        if (newTask.priority.compareTo(priority) > 0 && ( newTask.type == TaskType.CONNECT
            || newTask.type == TaskType.DISCONNECT
            || newTask.type == TaskType.TURN_BLE_ON
            || newTask.type == TaskType.TURN_BLE_OFF)
          ) {
            return true;
        }
        return false;
    }

    /**
     * Called when the operation has been scheduled execution.
     */
    public abstract void execute();

    /**
     * Call when the operation has been executed and its result is available.
     * state = SUCCEEDED
     */
    public void succeed() {
        BleManager task = currentTask();
        if (task != null && !state.isDone()) {
            task.finishTask(this, TaskState.SUCCEEDED);
        }
    }

    /**
     * Called when the current operation failed.
     * @param status the status
     * state = FAILED
     */
    public void fail(int status) {
        BleManager task = currentTask();
        if (task != null && !state.isDone()) {
            this.status = status;
            task.finishTask(this, TaskState.FAILED);
        }
    }

    /**
     * state: EXECUTING_RETRY or FAILED
     * @param status the status
     * @return true: retry to execute the task.
     */
    public boolean failOrRetry(int status) {
        BleManager task = currentTask();
        if (task != null && !state.isDone()) {
            // retry() returns 0 when another attempt was posted; otherwise the task ends as FAILED
            // with the given status, not the validation code.
            if (retry() == 0) {
                return true;
            }
            this.status = status;
            task.finishTask(this, TaskState.FAILED);
        }
        return false;
    }

    /**
     * state = TIMEOUT
     * @return true: retry to execute the task.
     */
    public boolean timeout() {
        BleManager task = currentTask();
        if (task != null && !state.isDone()) {
            if (retry() == 0) {
                return true;
            } else {
                status = 1003;
                task.finishTask(this, TaskState.TIMEOUT);
            }
        }
        return false;
    }

    /**
     * state = CANCELLED
     *
     */
    public void cancel(int status) {
        BleManager task = currentTask();
        if (task != null && !state.isDone()) {
            this.status = status;
            // finishTask ignores tasks other than the running one, so for a queued task this flag
            // is the only effect until scheduleNext reaches it.
            deferred = this != task.current;
            task.finishTask(this, TaskState.CANCELLED);
        }
    }

    /**
     * Called when the task has ended.
     */
    public void onEnd() {

    }

    /**
     * Returns 0 when an attempt was posted, validate()'s code when it refuses, or -1 for other
     * states. Example: PREPARED passes validation and becomes EXECUTING with a 0 ms post; the next
     * call moves retryCount from 0 to 1, sets EXECUTING_RETRY and posts after
     * config.retryInterval.
     */
    public final int retry() {
        int error;
        if (state == TaskState.PREPARED) {
            error = checkPreconditions();
            if (error != 0) {
                return error;
            }
            setState(TaskState.EXECUTING);
            postCallback(0);
            return error;
        }
        if (state == TaskState.EXECUTING || state == TaskState.EXECUTING_RETRY) {
            ++retryCount;
            error = checkPreconditions();
            if (error != 0) {
                return error;
            }
            setState(TaskState.EXECUTING_RETRY);
            postCallback(config.retryInterval);
            return error;
        }
        return -1;
    }

    /**
     * Null here, so BleManager.matches with a non-null device never selects a task that keeps this
     * version.
     */
    public BleDevice getTarget() {
        return null;
    }

    @Override
    public final String toString() {
        BleDevice device = getTarget();
        String address = device != null ? device.getAddress() : null;

        return String.format(Locale.US, "{type=%s, pripoity=%s, id=%d, state=%s, config=%s, retryCount=%d, status=%d, device=%s}",
                type, priority, id, state, config, retryCount, status, address);
    }
}
