/*
 * Wraps a remote IMapDelegate and exposes map operations on it. Each method forwards to the
 * remote, turns returned handles into local wrappers such as Marker, and rethrows any
 * RemoteException as RemoteFailureException. Listener setters wrap the caller's listener in the
 * matching stub class before handing it over, and the nested interfaces define the listeners those
 * stubs hold. The remote must be non-null at construction, and the only local state is the
 * UI-settings wrapper cached on first request.
 */
package app.maps;

import android.os.RemoteException;
import android.widget.LinearLayout;

import androidx.lifecycle.m;

import com.google.android.gms.maps.model.CameraPosition;

import internal.IMapDelegate;
import markers.IMarkerDelegate;
import model.Marker;
import model.MarkerOptions;
import remote.RemoteFailureException;
import com.google.android.gms.common.internal.Preconditions;

public final class MapDelegate {
    public final IMapDelegate remote;

    /**
     * Preconditions.checkNotNull rejects a null remote here, so no later method needs to check it.
     */
    public MapDelegate(IMapDelegate iMapDelegate) {
        Preconditions.checkNotNull(iMapDelegate);
        this.remote = iMapDelegate;
    }

    /**
     * Forwards the holder's wrapped object rather than the holder; MapDelegateHolder has already
     * ensured that object is non-null.
     */
    public final void applyUpdate(MapDelegateHolder holder) {
        try {
            this.remote.applyUpdate(holder.delegate);
        } catch (RemoteException e) {
            throw new RemoteFailureException(e);
        }
    }

    /**
     * A null result from the remote yields null rather than a Marker around null, so callers must
     * check the return value.
     */
    public final Marker addMarker(MarkerOptions markerOptions) {
        try {
            IMarkerDelegate iMarkerCreate = this.remote.addMarker(markerOptions);
            if (iMarkerCreate != null) {
                return new Marker(iMarkerCreate);
            }
            return null;
        } catch (RemoteException e) {
            throw new RemoteFailureException(e);
        }
    }

    public final CameraPosition getCameraPosition() {
        try {
            return this.remote.getCameraPosition();
        } catch (RemoteException e) {
            throw new RemoteFailureException(e);
        }
    }

    /**
     * The remote's value is returned as is, with no clamping or range check here.
     */
    public final float getMaxZoomLevel() {
        try {
            return this.remote.getMaxZoomLevel();
        } catch (RemoteException e) {
            throw new RemoteFailureException(e);
        }
    }

    /**
     * Builds a new wrapper around the remote projection on every call, unlike getUiSettings, which
     * caches its wrapper.
     */
    public final m getProjection() {
        try {
            return new m(2, this.remote.getProjection());
        } catch (RemoteException e) {
            throw new RemoteFailureException(e);
        }
    }

    /**
     * Filled by the first successful getUiSettings call and never cleared, so later calls skip the
     * remote. If that first remote call throws, the field stays null and the next call tries
     * again.
     */
    public m cachedWrapper;

    public final m getUiSettings() {
        try {
            if (this.cachedWrapper == null) {
                this.cachedWrapper = new m(3, this.remote.getUiSettings());
            }
            return this.cachedWrapper;
        } catch (RemoteException e) {
            throw new RemoteFailureException(e);
        }
    }

    /**
     * The adapter is always wrapped, even when null, so the remote receives a stub holding null
     * rather than null itself. The three camera listener setters below handle null the same way.
     */
    public final void setInfoWindowAdapter(InfoWindowAdapter infoWindowAdapter) {
        IMapDelegate iMapDelegate = this.remote;
        try {
            iMapDelegate.setInfoWindowAdapter(new InfoWindowAdapterStub(infoWindowAdapter));
        } catch (RemoteException e) {
            throw new RemoteFailureException(e);
        }
    }

    /**
     * The map type is passed through unchanged, with no range check here.
     */
    public final void setMapType(int i) {
        try {
            this.remote.setMapType(i);
        } catch (RemoteException e) {
            throw new RemoteFailureException(e);
        }
    }

    @Deprecated
    public final void setOnCameraChangeListener(OnCameraChangeListener onCameraChangeListener) {
        IMapDelegate iMapDelegate = this.remote;
        try {
            iMapDelegate.setOnCameraChangeListener(new CameraChangeStub(onCameraChangeListener));
        } catch (RemoteException e) {
            throw new RemoteFailureException(e);
        }
    }

    public final void setOnCameraMoveStartedListener(OnCameraMoveStartedListener onCameraMoveStartedListener) {
        IMapDelegate iMapDelegate = this.remote;
        try {
            iMapDelegate.setOnCameraMoveStartedListener(new CameraMoveStartedStub(onCameraMoveStartedListener));
        } catch (RemoteException e) {
            throw new RemoteFailureException(e);
        }
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener onCameraIdleListener) {
        IMapDelegate iMapDelegate = this.remote;
        try {
            iMapDelegate.setOnCameraIdleListener(new CameraIdleStub(onCameraIdleListener));
        } catch (RemoteException e) {
            throw new RemoteFailureException(e);
        }
    }

    /**
     * A null listener is passed on as null, so clearing the listener sends no stub. Otherwise a
     * MapLoadedStub wraps the listener.
     */
    public final void setOnMapLoadedListener(OnMapLoadedListener onMapLoadedListener) {
        IMapDelegate iMapDelegate = this.remote;
        try {
            if (onMapLoadedListener == null) {
                iMapDelegate.setOnMapLoadedListener(null);
            } else {
                iMapDelegate.setOnMapLoadedListener(new MapLoadedStub(onMapLoadedListener));
            }
        } catch (RemoteException e) {
            throw new RemoteFailureException(e);
        }
    }

    /**
     * Null is handled as in setOnMapLoadedListener: it is forwarded as null instead of being
     * wrapped.
     */
    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener onInfoWindowClickListener) {
        IMapDelegate iMapDelegate = this.remote;
        try {
            if (onInfoWindowClickListener == null) {
                iMapDelegate.setOnInfoWindowClickListener(null);
            } else {
                iMapDelegate.setOnInfoWindowClickListener(new InfoWindowClickStub(onInfoWindowClickListener));
            }
        } catch (RemoteException e) {
            throw new RemoteFailureException(e);
        }
    }

    /**
     * Listener type held by InfoWindowAdapterStub; getInfoContents takes a Marker and returns a
     * LinearLayout.
     */
    public interface InfoWindowAdapter {
        LinearLayout getInfoContents(Marker marker);

        void onRefresh();
    }

    @Deprecated
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition cameraPosition);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        void onMarkerClick(Marker marker);
    }
}
