/*
 * On each camera move step, refreshes the optional scale view from the live zoom and target
 * latitude. It then calls ScanMapActivity.updateMarkerPositions with true, the same flag the touch
 * listener passes for drags.
 */
package app.scanmap.listeners;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.pelvador.igotugps.ui.scanmap.ScanMapActivity;

public final class ScanMapCameraListener implements GoogleMap.OnCameraMoveListener {
    public final ScanMapActivity activity;

    public ScanMapCameraListener(ScanMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCameraMove() {
        CameraPosition pos = this.activity.map.getCameraPosition();
        if (this.activity.scaleView != null) {
            this.activity.scaleView.update(pos.zoom, pos.target.latitude);
        }
        ScanMapActivity.updateMarkerPositions(this.activity, true);
    }
}
