package app.scanmap.listeners;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.pelvador.igotugps.ui.scanmap.BaseScanMapActivity;

/**
 * Map camera listener.
 * Updates the scale view from the current camera position and refreshes the marker positions.
 */
public final class GwMapCameraListener implements GoogleMap.OnCameraMoveListener {
    public final BaseScanMapActivity activity;

    /**
     * Creates a listener for camera position changes.
     *
     * @param activity The activity displaying the map
     */
    public GwMapCameraListener(BaseScanMapActivity activity) {
        this.activity = activity;
    }

    /**
     * Updates the scale view and refreshes the marker positions.
     */
    @Override
    public final void onCameraMove() {
        // Reads the position once, so the scale and the markers are updated from the same camera
        // state.
        CameraPosition pos = this.activity.map.getCameraPosition();
        if (this.activity.scaleView != null) {
            this.activity.scaleView.update(pos.zoom, pos.target.latitude);
        }
        // Passes true; the fling path passes false for the same refresh.
        this.activity.refreshMarkerPositions(true);
    }
}
