package app.device2;

/**
 * Posts a refresh of the connect dialog listener.
 */
public final class ListenerRunnable implements Runnable {
    public final ConnectDialogFragment.ConnectDialogListener listener;

    public ListenerRunnable(ConnectDialogFragment.ConnectDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        this.listener.refresh();
    }
}
