/*
 * Updates the scale bar on each camera move; since the callback carries no position, it reads the
 * current camera position from the activity's map first.
 */
package dataview;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.pelvador.igotugps.ui.route.DataViewActivity;

import scalebar.MapScaleView;

public final class CameraScaleListener implements GoogleMap.OnCameraMoveListener {
    public final DataViewActivity activity;

    @Override
    public final void onCameraMove() {
        DataViewActivity DataViewActivity = this.activity;
        CameraPosition position = DataViewActivity
                .mapController.getCameraPosition();
        MapScaleView scaleView = DataViewActivity.scaleView;
        // Skipped while the scale view is null, though the camera position is still read.
        if (scaleView != null) {
            scaleView.update(position.zoom, position.target.latitude);
        }
    }

    public CameraScaleListener(DataViewActivity dataViewActivity) {
        this.activity = dataViewActivity;
    }
}
