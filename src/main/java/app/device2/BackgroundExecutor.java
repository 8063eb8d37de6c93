/*
 * Runs Callable work one task at a time on a background thread and hands each result to a
 * ResultCallback on the main thread. It does this by wrapping each task and its callback in a
 * CallableTask, which posts through mainHandler.
 */
package app.device2;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class BackgroundExecutor {
    public static final int TASK_SUCCESS = 0;

    /**
     * A single-thread executor, so submitted tasks run one after another in submission order and
     * never in parallel.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Overwritten by each execute call, so it refers only to the most recently submitted task.
     */
    public Future<?> pendingFuture;

    // Runs the task on the worker thread and delivers the result on the main thread.
    public final <R> void execute(final Callable<R> callableTask, final ResultCallback<R> sessionCallback) {
        CallableTask task = new CallableTask(this,
                callableTask, sessionCallback);
        pendingFuture = executor.submit(task);
    }

    public interface ResultCallback<R> {
        void onResult(R result);
    }

}
