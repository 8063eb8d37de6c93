package app.scanmap.listeners;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.pelvador.igotugps.ui.scanmap.BaseScanMapActivity;

import log.Logger;

/**
 * Map camera listener.
 * Stores the current map bearing, updates the scale view and refreshes the heading display.
 */
public final class GwMapBearingIdleListener implements GoogleMap.OnCameraIdleListener {
    public final BaseScanMapActivity activity;

    /**
     * Creates a listener for map bearing idle events.
     *
     * @param activity The activity displaying the map
     */
    public GwMapBearingIdleListener(BaseScanMapActivity activity) {
        this.activity = activity;
    }

    /**
     * Reads the camera position, stores its bearing, updates the scale view and refreshes the heading.
     */
    @Override
    public final void onCameraIdle() {
        // Bearing is stored before updateMyHeading runs, which needs the current map rotation.
        CameraPosition pos = this.activity.map.getCameraPosition();
        Logger.info("pos.bearing: " + pos.bearing, "GW1ScanMapActivity");
        this.activity.mapBearing = pos.bearing;
        if (this.activity.scaleView != null) {
            this.activity.scaleView.update(pos.zoom, pos.target.latitude);
        }
        // The heading is refreshed only here, once the camera is idle, and not on each bearing
        // change.
        this.activity.updateMyHeading();
    }
}
