/*
 * Stand-in, not the app's code: the map that Google Play services would render behind a GoogleMap
 * (its IGoogleMapDelegate). It draws only a plain background and records what the app does to it:
 * the markers on it, the camera position after each move (moveCamera, animateCamera, with
 * newLatLngZoom, newLatLngBounds, ...), the map type, the UI settings and the listeners set. After
 * a camera move it calls the camera listeners (move started, move, change, idle) on the main
 * thread, as the real map does; its projection is Web Mercator with 256 dp tiles centred on the
 * camera target (bearing and tilt are not drawn). A test reads StandInMap.latest, the map last
 * handed to an OnMapReadyCallback, and can click a marker or its info window.
 */
package playservices.maps;

import android.content.Context;
import android.graphics.Point;
import android.view.View;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.internal.zzab;
import com.google.android.gms.maps.internal.zzal;
import com.google.android.gms.maps.internal.zzar;
import com.google.android.gms.maps.internal.zzc;
import com.google.android.gms.maps.internal.zzl;
import com.google.android.gms.maps.internal.zzn;
import com.google.android.gms.maps.internal.zzr;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StandInMap {
    public static final float MIN_ZOOM = 2f;
    public static final float MAX_ZOOM = 21f;

    /** The map last handed to an OnMapReadyCallback. */
    public static StandInMap latest;

    public final IGoogleMapDelegate delegate = StandInMaps.proxy(IGoogleMapDelegate.class, this::call);
    /** The markers on the map, in the order they were added. */
    public final List<StandInMarker> markers = new ArrayList<>();
    /** Listeners by the name of their type, e.g. "OnCameraIdleListener", "InfoWindowAdapter". */
    public final Map<String, Object> listeners = new HashMap<>();
    /** UI settings by name, e.g. "CompassEnabled"; a setting never set is on. */
    public final Map<String, Boolean> uiSettings = new HashMap<>();
    public CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    public int mapType = GoogleMap.MAP_TYPE_NORMAL;
    public View view;
    int markerCount;

    final IUiSettingsDelegate uiSettingsDelegate = StandInMaps.proxy(IUiSettingsDelegate.class, (name, args) -> {
        if (name.startsWith("set")) {
            uiSettings.put(name.substring(3), (Boolean) args[0]);
            return null;
        }
        return uiSettings.getOrDefault(name.substring(2), true);
    });

    final IProjectionDelegate projectionDelegate = StandInMaps.proxy(IProjectionDelegate.class, (name, args) -> {
        switch (name) {
            case "toScreenLocation":
                return ObjectWrapper.wrap(toScreen((LatLng) args[0]));
            case "fromScreenLocation":
                return fromScreen((Point) ObjectWrapper.unwrap((IObjectWrapper) args[0]));
            default: // getVisibleRegion
                return visibleRegion();
        }
    });

    View createView(Context context) {
        view = new View(context);
        view.setBackgroundColor(0xFFE8E4D8);
        return view;
    }

    Object call(String name, Object[] args) {
        switch (name) {
            case "getCameraPosition":
                return camera;
            case "getMaxZoomLevel":
                return MAX_ZOOM;
            case "getMinZoomLevel":
                return MIN_ZOOM;
            case "moveCamera":
            case "animateCamera":
                move((StandInMaps.CameraMove) ObjectWrapper.unwrap((IObjectWrapper) args[0]));
                return null;
            case "animateCameraWithCallback":
            case "animateCameraWithDurationAndCallback":
                move((StandInMaps.CameraMove) ObjectWrapper.unwrap((IObjectWrapper) args[0]));
                zzc done = (zzc) args[args.length - 1];
                if (done != null) {
                    StandInMaps.post(done::onFinish);
                }
                return null;
            case "addMarker":
                StandInMarker marker = new StandInMarker(this, (MarkerOptions) args[0]);
                markers.add(marker);
                return marker.delegate;
            case "clear":
                markers.clear();
                return null;
            case "getMapType":
                return mapType;
            case "setMapType":
                mapType = (Integer) args[0];
                return null;
            case "getUiSettings":
                return uiSettingsDelegate;
            case "getProjection":
                return projectionDelegate;
            case "setOnMapLoadedCallback":
                listeners.put("OnMapLoadedCallback", args[0]);
                // Rendering is instant here: the callback runs once, unless it was replaced first.
                StandInMaps.post(() -> {
                    if (args[0] != null && listeners.get("OnMapLoadedCallback") == args[0]) {
                        listeners.remove("OnMapLoadedCallback");
                        ((zzal) args[0]).onMapLoaded();
                    }
                });
                return null;
            default:
                if (name.startsWith("set") && (name.endsWith("Listener") || name.endsWith("Adapter"))) {
                    listeners.put(name.substring(3), args[0]);
                }
                return null;
        }
    }

    /** Clicks a marker as a user would: the listener, else the default of centring and the info window. */
    public void clickMarker(StandInMarker marker) {
        zzar listener = (zzar) listeners.get("OnMarkerClickListener");
        boolean[] consumed = new boolean[1];
        if (listener != null) {
            StandInMaps.call(() -> consumed[0] = listener.zza(marker.delegate));
        }
        if (!consumed[0]) {
            move(new StandInMaps.CameraMove("newLatLng", new Object[] {marker.position}));
            marker.showInfoWindow();
        }
    }

    public void clickInfoWindow(StandInMarker marker) {
        zzab listener = (zzab) listeners.get("OnInfoWindowClickListener");
        if (listener != null) {
            StandInMaps.call(() -> listener.zze(marker.delegate));
        }
    }

    void move(StandInMaps.CameraMove update) {
        Object[] a = update.args;
        LatLng target = camera.target;
        float zoom = camera.zoom;
        switch (update.name) {
            case "zoomIn":
                zoom += 1;
                break;
            case "zoomOut":
                zoom -= 1;
                break;
            case "zoomTo":
                zoom = (Float) a[0];
                break;
            case "zoomBy":
            case "zoomByWithFocus":
                zoom += (Float) a[0];
                break;
            case "scrollBy":
                Point centre = toScreen(target);
                target = fromScreen(new Point(centre.x + Math.round((Float) a[0]), centre.y + Math.round((Float) a[1])));
                break;
            case "newCameraPosition":
                camera = (CameraPosition) a[0];
                target = camera.target;
                zoom = camera.zoom;
                break;
            case "newLatLng":
                target = (LatLng) a[0];
                break;
            case "newLatLngZoom":
                target = (LatLng) a[0];
                zoom = (Float) a[1];
                break;
            default: // newLatLngBounds(bounds, padding), newLatLngBoundsWithSize(bounds, width, height, padding)
                LatLngBounds bounds = (LatLngBounds) a[0];
                int width = a.length == 4 ? (Integer) a[1] : width();
                int height = a.length == 4 ? (Integer) a[2] : height();
                if (width == 0 || height == 0) {
                    throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
                }
                int padding = (Integer) a[a.length - 1];
                target = bounds.getCenter();
                zoom = fitZoom(bounds, width - 2 * padding, height - 2 * padding);
        }
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        camera = new CameraPosition(target, zoom, camera.tilt, camera.bearing);
        CameraPosition moved = camera;
        Object started = listeners.get("OnCameraMoveStartedListener");
        Object moving = listeners.get("OnCameraMoveListener");
        Object changed = listeners.get("OnCameraChangeListener");
        Object idle = listeners.get("OnCameraIdleListener");
        StandInMaps.post(() -> {
            if (started != null) {
                ((com.google.android.gms.maps.internal.zzt) started).onCameraMoveStarted(3); // REASON_DEVELOPER_ANIMATION
            }
            if (moving != null) {
                ((zzr) moving).onCameraMove();
            }
            if (changed != null) {
                ((zzl) changed).onCameraChange(moved);
            }
            if (idle != null) {
                ((zzn) idle).onCameraIdle();
            }
        });
    }

    float fitZoom(LatLngBounds bounds, int width, int height) {
        double east = bounds.northeast.longitude;
        double west = bounds.southwest.longitude;
        double spanX = (east >= west ? east - west : east + 360 - west) / 360 * worldSize(0);
        double spanY = (mercatorY(bounds.southwest.latitude) - mercatorY(bounds.northeast.latitude)) * worldSize(0);
        double zoomX = spanX > 0 ? Math.log(width / spanX) / Math.log(2) : MAX_ZOOM;
        double zoomY = spanY > 0 ? Math.log(height / spanY) / Math.log(2) : MAX_ZOOM;
        return (float) Math.min(zoomX, zoomY);
    }

    Point toScreen(LatLng point) {
        double dx = (point.longitude - camera.target.longitude) / 360;
        dx -= Math.floor(dx + 0.5); // the shorter way round the world
        double dy = mercatorY(point.latitude) - mercatorY(camera.target.latitude);
        double size = worldSize(camera.zoom);
        return new Point((int) Math.round(width() / 2.0 + dx * size), (int) Math.round(height() / 2.0 + dy * size));
    }

    LatLng fromScreen(Point point) {
        double size = worldSize(camera.zoom);
        double x = (camera.target.longitude + 180) / 360 + (point.x - width() / 2.0) / size;
        double y = mercatorY(camera.target.latitude) + (point.y - height() / 2.0) / size;
        double longitude = x * 360 - 180;
        longitude -= 360 * Math.floor((longitude + 180) / 360);
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, longitude);
    }

    VisibleRegion visibleRegion() {
        LatLng farLeft = fromScreen(new Point(0, 0));
        LatLng farRight = fromScreen(new Point(width(), 0));
        LatLng nearLeft = fromScreen(new Point(0, height()));
        LatLng nearRight = fromScreen(new Point(width(), height()));
        LatLngBounds bounds = new LatLngBounds(new LatLng(nearLeft.latitude, farLeft.longitude),
                new LatLng(farRight.latitude, nearRight.longitude));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }

    /** 0 at the north edge of the Mercator world, 1 at the south edge. */
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05113, Math.min(85.05113, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    double worldSize(float zoom) {
        float density = view != null ? view.getResources().getDisplayMetrics().density : 1f;
        return 256 * density * Math.pow(2, zoom);
    }

    int width() {
        return view != null ? view.getWidth() : 0;
    }

    int height() {
        return view != null ? view.getHeight() : 0;
    }
}
