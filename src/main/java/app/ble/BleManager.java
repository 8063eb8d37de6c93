/*
 * Runs BLE tasks one at a time: scheduleNext starts the first queued task and arms its timeout,
 * finishTask accepts the running task's ending and posts its completion, and completeTask sets the
 * final state, runs onEnd and waits successDelay or failureDelay before the next start. After
 * release, endings complete at once instead of being posted. Every public method is synchronized
 * on this object.
 */
package app.ble;

import android.os.Handler;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ble.BleDevice;
import sdk.App;

import java.util.ArrayList;
import java.util.Locale;

public final class BleManager {
    public BleTask current;
    /**
     * True while deferredTask is waiting; scheduleNext does nothing until it clears.
     */
    public boolean deferred;
    public long    lastTime;
    /**
     * elapsedRealtime before which the next task may not start; 0 means no wait.
     */
    public long    retryTime;

    public boolean released;

    public int nextTaskId;

    public final ArrayList<BleTask> tasks;

    public final Handler           handler;

    public final Object    lock;

    public final Object deferLock;

    public final TaskQueueRunnable timeoutTask;
    public final TaskQueueRunnable deferredTask;

    public BleManager(Handler handler) {
        super();
        this.tasks = new ArrayList<>();
        this.lock = new Object();
        this.deferLock = new Object();
        this.timeoutTask = new TaskQueueRunnable(this, 0);
        this.deferredTask = new TaskQueueRunnable(this, 1);
        this.handler = handler != null ? handler : new Handler();
    }

    public static boolean matches(@Nullable BleTask task, Class<? extends BleTask> taskClass,
                               BleDevice device) {
        // Subclasses match, a null task never matches, and a null device matches any target.
        if (task != null && taskClass.isAssignableFrom(task.getClass())) {
            return device == null || device.equals(task.getTarget());
        }
        return false;
    }

    public final synchronized void completeTask(@NonNull TaskState state) {
        int delay;
        if (current == null) {
            return;
        }
        handler.removeCallbacks(timeoutTask);
        final BleTask task = current;
        TaskState curState = task.state;
        // Only a task that is still executing is moved to the final state; one already in another
        // state keeps it.
        boolean executing = switch (curState) {
            case EXECUTING, EXECUTING_RETRY -> true;
            default -> false;
        };
        if (executing && state.isDone()) {
            task.setState(state);
        }
        current.onEnd();

        // Example: SUCCEEDED with successDelay 200 sets retryTime to now + 200 and defers the next
        // start by 200 ms; CANCELLED gives delay 0 and starts the next task at once.
        if (state == TaskState.SUCCEEDED) {
            delay = current.config.successDelay;
        } else if (state == TaskState.FAILED || state == TaskState.TIMEOUT) {
            delay = current.config.failureDelay;
        } else {
            delay = 0;
        }
        long t = SystemClock.elapsedRealtime();
        this.retryTime = delay != 0 ? t + (long) delay : 0L;
        current = null;
        // With an empty queue nothing is scheduled, but retryTime still delays a task added later.
        if (tasks.size() != 0) {
            if (delay > 0) {
                deferred = true;
                BleUtils.postDelayed(handler, deferredTask, deferLock, delay, true);
            } else {
                scheduleNext();
            }
        }
    }

    public final synchronized void finishTask(BleTask task, TaskState state) {
        if (App.debug && !state.isDone()) {
            throw new AssertionError(state + " is not ending state!");
        }

        // Null, non-running and already finished tasks are ignored, so each running task completes
        // once.
        if (task == null)
            return;
        if (task != this.current) {
            return;
        }
        if (task.finished)
            return;
        
        this.handler.removeCallbacks(timeoutTask);
        
        if (this.released) {
            task.finished = true;
            completeTask(state);
        } else {
            task.finished = BleUtils.postDelayed(this.handler, () -> completeTask(state), this.lock, 0, false);
        }
    }
   
    /**
     * Gives the task an id and a default policy, queues it by priority and starts it, or lets it
     * pre-empt the running task.
     */
    public final void enqueue(BleTask session) {
        // Locked so task ids and queue order stay consistent when tasks are enqueued from
        // several threads.
        synchronized (this) {
            int nextId = this.nextTaskId;
            this.nextTaskId = nextId + 1;
            session.id = nextId;
            if (session.config == null) {
                // Tasks without their own policy get this default.
                RetryPolicy controller = new RetryPolicy(30000, 1, 0, 0, 0);
                session.config = controller;
            }

            session.setState(TaskState.CREATED);
            TaskPriority priority = session.priority;
            String taskKey = session.deviceAddress;
            int size = this.tasks.size();

            int index;
            for (index = 0; index < size; ++index) {
                BleTask existingSession = (BleTask) this.tasks.get(index);
                TaskPriority existingPriority = existingSession.priority;
                // A new task goes ahead of the first queued task with the same key and
                // lower priority; tasks with a null key are always appended.
                if (taskKey != null && taskKey.equals(existingSession.deviceAddress) && priority.compareTo(existingPriority) > 0) {
                    break;
                }
            }
            // No insertion point found: append at the end.
            if (index == size) {
                index = -1;
            }

            if (index == -1) {
                this.tasks.add(session);
            } else {
                this.tasks.add(index, session);
            }

            session.setState(TaskState.QUEUED);
            BleTask runningSession = this.current;
            // Only a task placed at the head can pre-empt the running one; cancel code
            // 1004 is used for that, otherwise the queue is just processed.
            if (runningSession != null && index == 0 && runningSession.shouldPreempt(session)) {
                this.current.cancel(1004);
            } else {
                this.scheduleNext();
            }

        }
    }

    public final synchronized void scheduleNext() {
        if (current != null) {
            return;
        } else if (tasks.size() == 0) {
            return;
        } else if (deferred) {
            return;
        } else {
            // Waits out any remaining delay; for example, retryTime 150 ms ahead defers this call
            // by 150 ms.
            if (retryTime != 0L) {
                long delayMs = retryTime - SystemClock.elapsedRealtime();
                if (delayMs > 0L) {
                    deferred = true;
                    BleUtils.postDelayed(handler, deferredTask, deferLock, (int) delayMs, true);
                    return;
                }
            }
            if (tasks.size() != 0 && tasks.get(0).type == TaskType.CONNECT) {
                long delayMs = 0L - SystemClock.elapsedRealtime();
                if (delayMs > 0L) {
                    deferred = true;
                    BleUtils.postDelayed(handler, deferredTask, deferLock, (int) delayMs, true);
                    return;
                }
            }
            
            // The first task is always taken: one cancelled while queued is made current and
            // cancelled, which completes it and schedules the next; otherwise it is prepared and
            // started.
            for (int i = 0; i < tasks.size(); ++i) {
                BleTask task = tasks.get(i);
                if (task.deferred) {
                    tasks.remove(i);
                    current = task;
                    task.cancel(1004);
                    return;
                } else if (!task.deferred) {
                    tasks.remove(i);
                    current = task;
                    task.retryCount = 0;
                    task.setState(TaskState.PREPARED);
                    final BleTask curTask = current;
                    // The timeout is read before retry(); it is armed only when the start
                    // succeeded, and a validation error cancels the task with that code.
                    int timeout = curTask.config.timeout;
                    int error = curTask.retry();
                    if (error == 0) {
                        if (timeout > 0) {
                            BleUtils.postDelayed(handler, timeoutTask, deferLock, timeout, true);
                        }
                    } else {
                        current.cancel(error);
                    }

                    break;
                }
            }
        }
    }

    /**
     * Only a running scan is cancelled; queued tasks are dropped without callbacks, and all
     * pending handler work, including the timeout and the deferral, is removed.
     */
    public final synchronized void release() {
        released = true;
        
        if (matches(current, BaseScanOperation.class, null)) {
            current.cancel(1004);
        }
        
        tasks.clear();
        current = null;
        deferred = false;
        retryTime = 0;

        this.handler.removeCallbacksAndMessages(null);
    }

    @Override
    public final String toString() {
        return String.format(Locale.US, "%s {curTask=%s, isDefer=%b, taskQueue=%d %s}",
                BleManager.class.getSimpleName(), current, deferred, tasks.size(), tasks);
    }
}
