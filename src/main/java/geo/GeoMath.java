/*
 * Helpers of the map screens and exports: distance between two coordinates, map camera and marker
 * icon factories, the runtime permission check, the scale bar attributes and zipping files.
 */
package geo;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.pelvador.igotugps.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GeoMath {

    // Index order read by scalebar/ScaleBarAttrs: color, autoHide, showText, showTicks,
    // strokeWidth, textSize.
    public static final int[] SCALE_BAR_ATTRS = R.styleable.ScaleBar;

    public static int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return checkPermission(context, permission);
    }

    // metres on the WGS84 ellipsoid
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }

    public static double distanceBetween(double lat1, double lon1, double lat2, double lon2) {
        return distance(lat1, lon1, lat2, lon2);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return CameraUpdateFactory.newLatLngZoom(latLng, zoom);
    }

    public static CameraUpdate zoomTo(LatLng latLng, float zoom) {
        return newLatLngZoom(latLng, zoom);
    }

    public static CameraUpdate zoomAt(LatLng latLng, float zoom) {
        return newLatLngZoom(latLng, zoom);
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public static BitmapDescriptor toIcon(Bitmap bitmap) {
        return fromBitmap(bitmap);
    }

    /**
     * Writes each file under its own name at the top of the archive at zipPath.
     */
    public static void zipFiles(String zipPath, String[] files) throws IOException {
        byte[] buffer = new byte[8192];
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (String path : files) {
                File file = new File(path);
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                out.closeEntry();
            }
        }
    }
}
