package app.device2;

/**
 * Reports a failed command to the connect dialog listener.
 */
public final class CallbackRunner implements Runnable {
    public final ConnectDialogFragment.ConnectDialogListener listener;

    public CallbackRunner(ConnectDialogFragment.ConnectDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        this.listener.onConnectFailed();
    }
}
