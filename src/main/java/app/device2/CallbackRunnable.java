package app.device2;

/**
 * Tells the listener that the dialog was closed, when posted.
 */
public final class CallbackRunnable implements Runnable {
    public final ConnectDialogFragment.ConnectDialogListener callback;

    public CallbackRunnable(ConnectDialogFragment.ConnectDialogListener callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        this.callback.onDialogDismissed();
    }
}
