/*
 * Polls the map after a fling until it stops moving. Each run converts screen point (0,0) to a
 * coordinate and compares it with activity.lastLatLng. A match sends message 3 to the handler and
 * clears activity.runnable, letting a new check start. Otherwise the coordinate is stored and the
 * runnable reposted 200 ms later.
 */
package app.scanmap.listeners;

import android.graphics.Point;
import android.os.Message;

import com.google.android.gms.maps.model.LatLng;
import com.pelvador.igotugps.ui.scanmap.ScanMapActivity;

import app.device2.MapUtils;
import log.Logger;

public final class ScanMapFlingSettleRunnable implements Runnable {
    public final ScanMapActivity activity;

    public ScanMapFlingSettleRunnable(ScanMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        LatLng nowLatLng = MapUtils.toLatLng(new Point(0, 0), this.activity.map);
        if (nowLatLng.equals(this.activity.lastLatLng)) {
            Logger.debug("End Fling...", "ScanMapActivity");
            if (this.activity.handler != null) {
                Message message = new Message();
                message.what = 3;
                this.activity.handler.sendMessage(message);
            }

            this.activity.runnable = null;
        }
        else {
            this.activity.lastLatLng = nowLatLng;
            this.activity.handler.postDelayed(this.activity.runnable, 200);
        }
    }
}
