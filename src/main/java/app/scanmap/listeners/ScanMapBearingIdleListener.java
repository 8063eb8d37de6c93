/*
 * When the camera comes to rest, reads its position from the map, stores the bearing on the
 * ScanMapActivity and refreshes the scale view if one exists. It then asks the activity to update
 * its location heading, after mapBearing already holds the settled value.
 */
package app.scanmap.listeners;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.pelvador.igotugps.ui.scanmap.ScanMapActivity;

import log.Logger;

public final class ScanMapBearingIdleListener implements GoogleMap.OnCameraIdleListener {
    public final ScanMapActivity activity;

    public ScanMapBearingIdleListener(ScanMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCameraIdle() {
        CameraPosition pos = this.activity.map.getCameraPosition();
        Logger.info("pos.bearing: " + pos.bearing, "ScanMapActivity");
        this.activity.mapBearing = pos.bearing;
        if (this.activity.scaleView != null) {
            this.activity.scaleView.update(pos.zoom, pos.target.latitude);
        }

        this.activity.updateMyLocationHeading();
    }
}
