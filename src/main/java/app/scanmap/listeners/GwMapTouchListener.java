package app.scanmap.listeners;

import android.graphics.Point;

import com.pelvador.igotugps.ui.scanmap.BaseScanMapActivity;

import app.device2.MapUtils;
import app.device2.TouchFrameLayout;
import log.Logger;

/**
 * Touch gesture listener for map interactions:
 * - Press: Start of touch
 * - Drag: User dragging the map
 * - Release: End of touch
 * - Fling: Quick swipe gesture that causes continued movement
 */
public final class GwMapTouchListener implements TouchFrameLayout.TouchCallback {
    /**
     * Passes each map gesture on to the activity; drags, releases and flings refresh the marker
     * positions.
     */
    public final BaseScanMapActivity activity;

    /**
     * Creates a touch listener for map gestures.
     *
     * @param activity The activity displaying the map
     */
    public GwMapTouchListener(BaseScanMapActivity activity) {
        this.activity = activity;
    }

    /**
     * Called when the map is being dragged. Refreshes the marker positions.
     */
    @Override
    public final void onDrag() {
        Logger.info("onMapMove", "GW1ScanMapActivity");
        this.activity.refreshMarkerPositions(true);
    }

    /**
     * Called when user first touches the map.
     */
    @Override
    public final void onPress() {
        Logger.debug("onMapClickDown", "GW1ScanMapActivity");
    }

    /**
     * Called when user stops touching the map.
     *
     * @param bNeedUpdate Whether the marker positions need refreshing
     */
    @Override
    public final void onRelease(boolean bNeedUpdate) {
        Logger.debug("onMapClickUp bNeedUpdate ->" + bNeedUpdate, "GW1ScanMapActivity");
        // Markers are refreshed only when the touch layout reports that the map moved.
        if (bNeedUpdate) {
            this.activity.refreshMarkerPositions(true);
        }
    }

    /**
     * Called when user performs a fling gesture. Starts checking for the end of the map movement.
     */
    @Override
    public final void onFling() {
        Logger.info("onMapFling..", "GW1ScanMapActivity");
        // Refreshes with false while the fling is still moving; the full refresh comes after the
        // settle check reports the end.
        this.activity.refreshMarkerPositions(false);
        // Only one settle check runs at a time; a fling that arrives during a check reuses it.
        if (this.activity.flingRunnable == null) {
            this.activity.flingRunnable = new GwFlingSettleRunnable(this.activity);
            // The starting sample is taken now, and the first check waits 500ms, longer than the
            // 200ms repeats.
            this.activity.lastLatLng = MapUtils.toLatLng(new Point(0, 0), this.activity.map);
            this.activity.messageHandler.postDelayed(this.activity.flingRunnable, 500);
        }
    }
}
