package geoutil;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Route geometry on the sphere: the route viewer thins a route with simplify (Douglas-Peucker,
 * tolerance in metres) and the scan maps turn the my-location arrow with computeHeading.
 */
public final class RouteSimplifier {

    /**
     * Marks in keep the points between start and end (exclusive) that lie farther than tolerance
     * metres from the line of the points kept around them.
     */
    public static void simplify(List points, boolean[] keep, double tolerance, int start, int end) {
        if (end - start < 2) {
            return;
        }
        LatLng a = (LatLng) points.get(start);
        LatLng b = (LatLng) points.get(end);
        double max = 0;
        int index = -1;
        for (int i = start + 1; i < end; i++) {
            double d = distanceToLine((LatLng) points.get(i), a, b);
            if (d > max) {
                max = d;
                index = i;
            }
        }
        if (index >= 0 && max > tolerance) {
            keep[index] = true;
            simplify(points, keep, tolerance, start, index);
            simplify(points, keep, tolerance, index, end);
        }
    }

    /** Distance in metres from p to the segment a-b, on a plane around a. */
    static double distanceToLine(LatLng p, LatLng a, LatLng b) {
        double cos = Math.cos(Math.toRadians(a.latitude));
        double bx = (b.longitude - a.longitude) * cos, by = b.latitude - a.latitude;
        double px = (p.longitude - a.longitude) * cos, py = p.latitude - a.latitude;
        double len = bx * bx + by * by;
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, (px * bx + py * by) / len));
        float[] result = new float[1];
        Location.distanceBetween(p.latitude, p.longitude, a.latitude + t * by, a.longitude + t * bx / cos, result);
        return result[0];
    }

    /** The initial bearing from one point to another, in degrees in [-180, 180), north 0, clockwise. */
    public static double computeHeading(LatLng from, LatLng to) {
        double lat1 = Math.toRadians(from.latitude), lat2 = Math.toRadians(to.latitude);
        double dLng = Math.toRadians(to.longitude - from.longitude);
        double heading = Math.toDegrees(Math.atan2(Math.sin(dLng) * Math.cos(lat2),
                Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng)));
        return ((heading + 180) % 360 + 360) % 360 - 180;
    }
}
