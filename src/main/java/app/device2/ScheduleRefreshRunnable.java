/*
 * When run, dismisses the held ConnectDialogFragment and does nothing else.
 */
package app.device2;

public final class ScheduleRefreshRunnable implements Runnable {
    public final ConnectDialogFragment fragment;

    @Override
    public void run() {
        fragment.dismiss();
    }

    public ScheduleRefreshRunnable(ConnectDialogFragment fragment) {
        this.fragment = fragment;
    }
}
