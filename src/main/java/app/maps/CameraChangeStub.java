/*
 * Holds a camera-change listener in a CameraChangeListenerStub subclass;
 * MapDelegate.setOnCameraChangeListener builds one for the remote map.
 */
package app.maps;

import maps.internal.CameraChangeListenerStub;

public final class CameraChangeStub extends CameraChangeListenerStub {
    public final MapDelegate.OnCameraChangeListener listener;

    public CameraChangeStub(MapDelegate.OnCameraChangeListener onCameraChangeListener) {
        this.listener = onCameraChangeListener;
    }
}
