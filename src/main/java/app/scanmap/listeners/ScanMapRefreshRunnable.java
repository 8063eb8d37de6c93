/*
 * Runnable that calls startConnect on a GW1ScanMapActivity when run, so a handler or view can
 * schedule that connection attempt.
 */
package app.scanmap.listeners;

import com.pelvador.igotugps.ui.scanmap.GW1ScanMapActivity;

public final class ScanMapRefreshRunnable implements Runnable {
    public final GW1ScanMapActivity activity;

    public ScanMapRefreshRunnable(GW1ScanMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.startConnect();
    }
}
