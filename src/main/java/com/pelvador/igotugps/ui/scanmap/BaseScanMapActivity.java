package com.pelvador.igotugps.ui.scanmap;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.LinkedHashMap;

import scalebar.MapScaleView;

/**
 * What the two scan maps (ScanMapActivity: devices the phone scans; GW1ScanMapActivity: trackers
 * a GW1 has seen) hold in common, so that one copy of each map helper of app/scanmap/listeners and
 * of the device card serves both.
 */
public abstract class BaseScanMapActivity extends AppCompatActivity {
    public MapScaleView scaleView;
    public AlertDialog bleDialog;
    public AlertDialog permissionDialog;
    public Handler messageHandler;
    public ScanMapAdapter deviceAdapter;
    public GoogleMap map = null;
    public LatLng lastLatLng;
    public Runnable flingRunnable;
    /**
     * Subtracted in updateMyHeading so the arrow keeps pointing at the device when the map is
     * rotated.
     */
    public float mapBearing = 0;
    /**
     * Map markers keyed by address. updateDeviceStatus creates an entry only the first time a
     * device has a position, and later calls move or relabel that same marker.
     */
    public final LinkedHashMap<String, Marker> deviceMarkers = new LinkedHashMap<>();
    /**
     * Overlay ImageViews keyed by address and drawn over each marker's screen point. Each view's
     * tag is its address, and markerClickListener uses that tag to tell the views apart.
     */
    public final LinkedHashMap<String, ImageView> markerViews = new LinkedHashMap<>();
    /**
     * Stays null until the first ACTION_LOC_CHANGED broadcast and is set back to null when GPS is
     * off. While it is null, distances are reported as -1.
     */
    public Location myLocation = null;

    /**
     * The location-service prompt's OK (LocationSettingsListener kinds 3 and 4): the system's
     * location settings, result 502.
     */
    public final void onLocationButton() {
        this.startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 502);
    }

    /**
     * The permission prompt's button (SettingsDialogListener kinds 3 and 4): OK asks again
     * (canAskAgain true), Settings opens the app's page of the system settings.
     */
    public abstract void onPermissionButton(boolean canAskAgain);

    public final void openAppSettings() {
        Uri fromParts = Uri.fromParts("package", this.getPackageName(), null);
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(fromParts);
        this.startActivity(intent);
    }

    /** Turns the my-location arrow toward the selected device. */
    public abstract void updateMyHeading();

    /** Realigns the overlay views and the arrow with their markers after the camera moved. */
    public abstract void refreshMarkerPositions(boolean isAnimate);
}
