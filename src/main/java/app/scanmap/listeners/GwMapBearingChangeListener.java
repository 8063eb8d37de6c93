package app.scanmap.listeners;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.pelvador.igotugps.ui.scanmap.BaseScanMapActivity;

import log.Logger;

/**
 * Map camera change listener.
 * Stores the current map bearing and updates the scale view.
 */
public final class GwMapBearingChangeListener implements GoogleMap.OnCameraChangeListener {
    public final BaseScanMapActivity activity;

    /**
     * Creates a listener for map bearing changes.
     *
     * @param activity The activity displaying the map
     */
    public GwMapBearingChangeListener(BaseScanMapActivity activity) {
        this.activity = activity;
    }

    /**
     * Stores the bearing of the given camera position and updates the scale view.
     *
     * @param pos The current camera position
     */
    @Override
    public final void onCameraChange(CameraPosition pos) {
        // Runs for every camera change, so only cheap work is done here; the heading display waits
        // for the idle listener.
        Logger.info("pos.bearing: " + pos.bearing, "GW1ScanMapActivity");
        this.activity.mapBearing = pos.bearing;
        if (this.activity.scaleView != null) {
            this.activity.scaleView.update(pos.zoom, pos.target.latitude);
        }
    }
}
