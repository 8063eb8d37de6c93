/*
 * Runnable that reports a failed connection to the given listener by calling its onConnectFailed
 * when run.
 */
package app.device2;

public final class RefreshRunnable implements Runnable {
    public final ConnectDialogFragment.ConnectDialogListener callback;

    public RefreshRunnable(ConnectDialogFragment.ConnectDialogListener listener) {
        this.callback = listener;
    }

    @Override
    public final void run() {
        this.callback.onConnectFailed();
    }
}
