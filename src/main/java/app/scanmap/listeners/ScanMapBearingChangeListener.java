/*
 * On every camera change, records the camera bearing on the ScanMapActivity. When the activity has
 * a scale view, it also refreshes that view from the zoom and target latitude, since map scale
 * depends on both.
 */
package app.scanmap.listeners;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.pelvador.igotugps.ui.scanmap.ScanMapActivity;

import log.Logger;

public final class ScanMapBearingChangeListener implements GoogleMap.OnCameraChangeListener {
    public final ScanMapActivity activity;

    public ScanMapBearingChangeListener(ScanMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCameraChange(CameraPosition pos) {
        Logger.info("pos.bearing: " + pos.bearing, "ScanMapActivity");
        this.activity.mapBearing = pos.bearing;
        if (this.activity.scaleView != null) {
            this.activity.scaleView.update(pos.zoom, pos.target.latitude);
        }
    }
}
