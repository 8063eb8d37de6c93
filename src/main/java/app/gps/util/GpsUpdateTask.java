package app.gps.util;

import com.pelvador.igotugps.iGpsApp;

import java.util.TimerTask;

/**
 * Scheduled every second while an activity is resumed; its run does nothing.
 */
public final class GpsUpdateTask extends TimerTask {
    public final iGpsApp app;

    public GpsUpdateTask(iGpsApp app) {
        this.app = app;
    }

    @Override // java.util.TimerTask, java.lang.Runnable
    public final void run() {
        // The periodic tick does no work.
    }
}
