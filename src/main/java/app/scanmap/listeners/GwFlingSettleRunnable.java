package app.scanmap.listeners;

import android.graphics.Point;
import android.os.Message;

import com.google.android.gms.maps.model.LatLng;
import com.pelvador.igotugps.ui.scanmap.BaseScanMapActivity;

import app.device2.MapUtils;
import log.Logger;

/**
 * Detects when the map has stopped moving after a fling.
 * Checks periodically whether the map coordinates have stopped changing and then
 * notifies the activity's handler.
 */
public final class GwFlingSettleRunnable implements Runnable {
    public final BaseScanMapActivity activity;

    /** Creates a runnable to check for fling end. */
    public GwFlingSettleRunnable(BaseScanMapActivity activity) {
        this.activity = activity;
    }

    /**
     * Compares the current map coordinates with the last check.
     * If they haven't changed, the fling has ended and a message is sent to the handler.
     * Otherwise, schedules another check in 200ms.
     */
    @Override
    public final void run() {
        // Samples the map coordinate at screen point (0,0); a value unchanged between two samples
        // means the map has stopped moving.
        LatLng nowLatLng = MapUtils.toLatLng(new Point(0, 0), this.activity.map);
        if (nowLatLng.equals(this.activity.lastLatLng)) {
            Logger.debug("End Fling...", "GW1ScanMapActivity");
            if (this.activity.messageHandler != null) {
                Message message = new Message();
                message.what = 3;
                this.activity.messageHandler.sendMessage(message);
            }
            // Cleared so that the next fling can start a new check.
            this.activity.flingRunnable = null;
        } else {
            this.activity.lastLatLng = nowLatLng;
            // Rechecks every 200ms until two samples match.
            this.activity.messageHandler.postDelayed(this.activity.flingRunnable, 200);
        }
    }
}
