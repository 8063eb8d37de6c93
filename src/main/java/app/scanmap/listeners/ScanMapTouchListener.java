/*
 * Reacts to touch gestures on the ScanMapActivity map. Drags, and releases that ask for an update,
 * call updateMarkerPositions with true, while presses are only logged. A fling calls it with false
 * and then starts ScanMapFlingSettleRunnable to find when the map stops.
 */
package app.scanmap.listeners;

import android.graphics.Point;

import com.pelvador.igotugps.ui.scanmap.ScanMapActivity;

import app.device2.MapUtils;
import app.device2.TouchFrameLayout;
import log.Logger;

public final class ScanMapTouchListener implements TouchFrameLayout.TouchCallback {
    public final ScanMapActivity activity;

    public ScanMapTouchListener(ScanMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDrag() {
        Logger.info("onMapMove", "ScanMapActivity");
        ScanMapActivity.updateMarkerPositions(this.activity, true);
    }

    @Override
    public final void onPress() {
        Logger.debug("onMapClickDown", "ScanMapActivity");
    }

    @Override
    public final void onRelease(boolean bNeedUpdate) {
        Logger.debug("onMapClickUp bNeedUpdate ->" + bNeedUpdate, "ScanMapActivity");
        if (bNeedUpdate) {
            ScanMapActivity.updateMarkerPositions(this.activity, true);
        }
    }

    @Override
    public final void onFling() {
        Logger.info("onMapFling..", "ScanMapActivity");
        ScanMapActivity.updateMarkerPositions(this.activity, false);
        // Only one settle check runs at a time. The baseline coordinate is taken before the first
        // check, which runs after 500 ms and then repeats every 200 ms until the map is still.
        if (this.activity.runnable == null) {
            this.activity.runnable = new ScanMapFlingSettleRunnable(this.activity);
            this.activity.lastLatLng = MapUtils.toLatLng(new Point(0, 0), this.activity.map);
            this.activity.handler.postDelayed(this.activity.runnable, 500);
        }
    }
}
