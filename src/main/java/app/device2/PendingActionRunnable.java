/*
 * Runnable that resumes the owning ConnectDialogFragment's pending action when pendingTimeout
 * holds a value, and starts a new one with -1 when pendingTimeout is -1.
 */
package app.device2;

public final class PendingActionRunnable implements Runnable {
    public final ConnectDialogFragment owner;

    public PendingActionRunnable(ConnectDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        final ConnectDialogFragment thiz = this.owner;
        if (thiz.pendingTimeout != -1L) {
            thiz.resumePending();
        } else {
            thiz.beginPending(-1);
        }
    }
}
