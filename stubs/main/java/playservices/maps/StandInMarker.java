/*
 * Stand-in, not the app's code: a marker on the StandInMap (the marker delegate behind
 * com.google.android.gms.maps.model.Marker). It records what the app sets: position, title,
 * snippet, tag, icon (the source given to BitmapDescriptorFactory), visibility, rotation, anchor
 * and whether its info window is shown. Showing the info window asks the map's InfoWindowAdapter
 * for its view (infoWindow), as the real map does; only one info window is open at a time.
 */
package playservices.maps;

import android.view.View;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.internal.zzad;
import com.google.android.gms.maps.internal.zzh;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public final class StandInMarker {
    final StandInMap map;
    final zzt delegate = StandInMaps.proxy(zzt.class, this::call);
    public final String id;
    public LatLng position;
    public String title;
    public String snippet;
    public Object tag;
    public Object icon;
    public boolean visible;
    public float rotation;
    public float anchorU;
    public float anchorV;
    public float alpha;
    public float zIndex;
    public boolean flat;
    public boolean draggable;
    public boolean infoWindowShown;
    /** The view the InfoWindowAdapter gave for the open info window (null without an adapter). */
    public View infoWindow;

    StandInMarker(StandInMap map, MarkerOptions options) {
        this.map = map;
        this.id = "m" + map.markerCount++;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon() == null ? null : ObjectWrapper.unwrap(options.getIcon().zzb());
        visible = options.isVisible();
        rotation = options.getRotation();
        anchorU = options.getAnchorU();
        anchorV = options.getAnchorV();
        alpha = options.getAlpha();
        zIndex = options.getZIndex();
        flat = options.isFlat();
        draggable = options.isDraggable();
    }

    Object call(String name, Object[] args) {
        Object value = args.length > 0 ? args[0] : null;
        switch (name) {
            case "remove":
                hideInfoWindow();
                map.markers.remove(this);
                return null;
            case "getId":
                return id;
            case "setPosition":
                position = (LatLng) value;
                return null;
            case "getPosition":
                return position;
            case "setTitle":
                title = (String) value;
                return null;
            case "getTitle":
                return title;
            case "setSnippet":
                snippet = (String) value;
                return null;
            case "getSnippet":
                return snippet;
            case "showInfoWindow":
                showInfoWindow();
                return null;
            case "hideInfoWindow":
                hideInfoWindow();
                return null;
            case "isInfoWindowShown":
                return infoWindowShown;
            case "setVisible":
                visible = (Boolean) value;
                return null;
            case "isVisible":
                return visible;
            case "zzj": // equalsRemote(other) and hashCodeRemote()
                return args.length == 1 ? (Object) (value == delegate) : (Object) id.hashCode();
            case "zzg": // setIcon(descriptor)
                icon = ObjectWrapper.unwrap((IObjectWrapper) value);
                return null;
            case "zze": // setTag(wrapped tag)
                tag = ObjectWrapper.unwrap((IObjectWrapper) value);
                return null;
            case "zzk": // getTag()
                return ObjectWrapper.wrap(tag);
            case "setRotation":
                rotation = (Float) value;
                return null;
            case "getRotation":
                return rotation;
            case "setAnchor":
                anchorU = (Float) value;
                anchorV = (Float) args[1];
                return null;
            case "setAlpha":
                alpha = (Float) value;
                return null;
            case "getAlpha":
                return alpha;
            case "setZIndex":
                zIndex = (Float) value;
                return null;
            case "getZIndex":
                return zIndex;
            case "setFlat":
                flat = (Boolean) value;
                return null;
            case "isFlat":
                return flat;
            case "setDraggable":
                draggable = (Boolean) value;
                return null;
            case "isDraggable":
                return draggable;
            default: // setInfoWindowAnchor: not drawn
                return null;
        }
    }

    void showInfoWindow() {
        for (StandInMarker other : new ArrayList<>(map.markers)) {
            if (other != this) {
                other.hideInfoWindow();
            }
        }
        zzh adapter = (zzh) map.listeners.get("InfoWindowAdapter");
        infoWindow = null;
        if (adapter != null) {
            StandInMaps.call(() -> {
                infoWindow = (View) ObjectWrapper.unwrap(adapter.zzh(delegate)); // getInfoWindow
                if (infoWindow == null) {
                    infoWindow = (View) ObjectWrapper.unwrap(adapter.zzi(delegate)); // getInfoContents
                }
            });
        }
        infoWindowShown = true;
    }

    void hideInfoWindow() {
        if (infoWindowShown) {
            infoWindowShown = false;
            infoWindow = null;
            zzad closed = (zzad) map.listeners.get("OnInfoWindowCloseListener");
            if (closed != null) {
                StandInMaps.call(() -> closed.zzg(delegate));
            }
        }
    }
}
