package app.device2;

/**
 * Reports completion to the listener when posted.
 */
public final class CallbackRunnable implements Runnable {
    public final ConnectDialogFragment.ConnectDialogListener callback;

    public CallbackRunnable(ConnectDialogFragment.ConnectDialogListener callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        this.callback.onComplete();
    }
}
