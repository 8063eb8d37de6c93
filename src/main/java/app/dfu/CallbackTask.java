package app.dfu;

import app.device2.DeviceCallbackHandler;

public final class CallbackTask implements Runnable {
    public CallbackTask(DeviceCallbackHandler callback, StatusInfo info, int state) {
        this.task = state;
        this.callback = callback;
        this.arg = info;
    }

    public final DeviceCallbackHandler callback;
    public final StatusInfo arg;

    public final int task;

    @Override
    public final void run() {
        switch (task) {
            case 0:
                callback.handleDownloadRecordsState(arg);
                return;

            case 1:
                callback.handleDownloadRecordsState(arg);
                return;

            case 2:
                callback.handleDownloadRecordsState(arg);
                return;

            default:
                callback.handleDownloadRecordsState(arg);
                return;
        }
    }
}
