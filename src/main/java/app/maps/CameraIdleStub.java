/*
 * Carries a camera-idle listener as a CameraIdleListenerStub; MapDelegate.setOnCameraIdleListener
 * creates one for the remote map.
 */
package app.maps;

import maps.internal.CameraIdleListenerStub;

public final class CameraIdleStub extends CameraIdleListenerStub {
    public final MapDelegate.OnCameraIdleListener listener;

    public CameraIdleStub(MapDelegate.OnCameraIdleListener onCameraIdleListener) {
        this.listener = onCameraIdleListener;
    }
}
