/*
 * Keeps the map scale bar in step with camera changes, using the zoom and target latitude of the
 * position the map passes in.
 */
package dataview;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.pelvador.igotugps.ui.route.DataViewActivity;

import scalebar.MapScaleView;

public final class CameraMoveScaleListener implements GoogleMap.OnCameraChangeListener {
    public final DataViewActivity activity;

    @Override
    public final void onCameraChange(CameraPosition cameraPosition) {
        MapScaleView scaleView = this.activity.scaleView;
        // Nothing happens while the activity has no scale view.
        if (scaleView != null) {
            scaleView.update(cameraPosition.zoom, cameraPosition.target.latitude);
        }
    }

    public CameraMoveScaleListener(DataViewActivity dataViewActivity) {
        this.activity = dataViewActivity;
    }
}
