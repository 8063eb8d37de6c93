/*
 * Once the map has loaded, centers the camera on the device's last known position and adds a
 * marker there showing its time and coordinates, with the info window opened at once. The marker
 * is kept in lastLocationMarker; with no last position nothing happens.
 */
package dataview;

import android.annotation.SuppressLint;
import android.location.Location;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelvador.igotugps.R;
import com.pelvador.igotugps.ui.route.DataViewActivity;

import geo.GeoMath;

import app.gps.util.AppHelper;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class LastLocationCallback implements GoogleMap.OnMapLoadedCallback {
    public final DataViewActivity activity;

    @Override
    @SuppressLint({"DefaultLocale"})
    public final void onMapLoaded() {
        DataViewActivity mActivity = this.activity;
        Location lastPosition = mActivity.deviceItem.lastPosition;
        if (lastPosition != null) {
            // Zoom is three levels below the map's maximum, e.g. 21 - 3 = 18.
            CameraUpdate moveCamera = GeoMath.zoomAt(new LatLng(lastPosition.getLatitude(), lastPosition.getLongitude()), mActivity.mapController.getMaxZoomLevel() - 3.0f);
            mActivity.mapController.moveCamera(moveCamera);
            LatLng bound = new LatLng(lastPosition.getLatitude(), lastPosition.getLongitude());
            // The fix time in epoch milliseconds is formatted in the default locale and time zone.
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Long.valueOf(lastPosition.getTime()));
            GoogleMap mapController2 = mActivity.mapController;
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(bound);
            // Two snippet lines, the date and then the formatted coordinates.
            markerOptions.snippet(String.format("%s\n%s", date, AppHelper.formatCoordinates(bound.latitude, bound.longitude)));
            markerOptions.title(mActivity.getString(R.string.str_title_last_location));
            Marker marker = mapController2.addMarker(markerOptions);
            mActivity.lastLocationMarker = marker;
            // The info window opens without waiting for a tap.
            marker.showInfoWindow();
        }
    }

    public LastLocationCallback(DataViewActivity dataViewActivity) {
        this.activity = dataViewActivity;
    }
}
