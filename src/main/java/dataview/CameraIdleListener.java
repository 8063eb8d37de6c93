/*
 * When the camera stops, updates the scale bar, redraws the route and, once waypoints are loaded,
 * saves a changed zoom level for the device. The activity's zoomLevel holds the last zoom seen,
 * with -1 meaning none yet.
 */
package dataview;

import android.content.Context;
import android.content.SharedPreferences;

import app.database.Waypoint;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.pelvador.igotugps.ui.route.DataViewActivity;

import device.store.DeviceRepository2;

import log.Logger;

import scalebar.MapScaleView;

import java.util.ArrayList;

public final class CameraIdleListener implements GoogleMap.OnCameraIdleListener {
    public final DataViewActivity activity;

    @Override
    public final void onCameraIdle() {
        Logger.info("onCameraIdle", "DataViewActivity");

        CameraPosition camPos = this.activity.mapController.getCameraPosition();
        MapScaleView scaleView = this.activity.scaleView;
        if (scaleView != null) {
            // A missing scale view is skipped; the route update still runs.
            scaleView.update(camPos.zoom, camPos.target.latitude);
        }

        this.activity.updateRoute(false);
        float actualZoom = camPos.zoom;
        Logger.info("Current Zoom Level: "+actualZoom, "DataViewActivity");
        synchronized (this) {
            ArrayList<Waypoint> locations = activity.locations;
            // With no waypoints, the zoom is neither saved nor remembered.
            if (locations != null && locations.size() > 0)
            {
                Logger.info("save Current Zoom Level: "+actualZoom, "DataViewActivity");
                // The first idle after -1 only remembers the zoom without writing it.
                if (activity.zoomLevel != -1.0F) {
                    // An unchanged zoom returns early, skipping both the write and the assignment.
                    if (activity.zoomLevel == actualZoom) {
                        return;
                    }
                    // The zoom level is stored per device under "<id>_KEY_ZOOM_LEVEL"
                    String deviceId = activity.deviceItem.uniqueId;
                    SharedPreferences sharedPreferences = DeviceRepository2.getInstance(activity).context.getSharedPreferences(deviceId, Context.MODE_PRIVATE);
                    // Example: device id abc writes key abc_KEY_ZOOM_LEVEL in the preferences file
                    // named abc.
                    String key = String.format("%s_%s", deviceId, "KEY_ZOOM_LEVEL");
                    sharedPreferences.edit().putFloat(key, actualZoom).apply();
                }
                activity.zoomLevel = actualZoom;
            }
        }
    }

    public CameraIdleListener(DataViewActivity dataViewActivity) {
        this.activity = dataViewActivity;
    }
}
