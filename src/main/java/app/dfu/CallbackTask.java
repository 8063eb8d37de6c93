/*
 * Runnable that hands one StatusInfo to a StatusCallback; DownloadRole posts it to its handler, so
 * the report runs later through that handler.
 */
package app.dfu;

import app.dralania.StatusCallback;

public final class CallbackTask implements Runnable {
    public CallbackTask(StatusCallback callback, StatusInfo info, int state) {
        this.task = state;
        this.callback = callback;
        this.arg = info;
    }

    public final StatusCallback callback;
    public final StatusInfo arg;

    public final int task;

    @Override
    public final void run() {
        // Every task value calls the same method; DownloadRole passes 0 for start, 1 for error and
        // 2 for stop reports.
        switch (task) {
            case 0:
                callback.onResult(arg);
                return;

            case 1:
                callback.onResult(arg);
                return;

            case 2:
                callback.onResult(arg);
                return;

            default:
                callback.onResult(arg);
                return;
        }
    }
}
