/*
 * Forms the body of a BackgroundExecutor submission: it calls the Callable on the worker thread,
 * then posts a type 0 DispatchTask to the owner's main-thread Handler so the ResultCallback
 * receives the value there.
 */
package app.device2;

import android.os.Handler;

import java.util.concurrent.Callable;

import log.Logger;

public final class CallableTask implements Runnable {
    public final BackgroundExecutor owner;
    public final Callable callable;
    public final BackgroundExecutor.ResultCallback callback;

    public CallableTask(BackgroundExecutor owner,
                        Callable callable, BackgroundExecutor.ResultCallback callback) {
        this.owner = owner;
        this.callable = callable;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Callable task = this.callable;
        BackgroundExecutor.ResultCallback sessionCallback = this.callback;
        Handler handler = this.owner.mainHandler;

        try {
            Object result = task.call();
            // Type 0 makes DispatchTask cast the payload to ResultCallback and call onResult with
            // result, which is null if the Callable itself returned null.
            handler.post(new DispatchTask(0,
                    sessionCallback, result));
        } catch (Exception e) {
            // Any exception is logged with its message only, and a null result is posted in its
            // place (what ActionRunnable kind 2 does).
            Logger.log("Exception:" +
                    e.getMessage(), "j1");
            handler.post(() -> sessionCallback.onResult(null));
        }

    }
}
