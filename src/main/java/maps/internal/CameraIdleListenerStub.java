/*
 * Receives camera-idle calls over Binder and passes transaction code 1 to the listener of the
 * CameraIdleStub subclass; other codes are declined.
 */
package maps.internal;

import android.os.Parcel;

import app.maps.CameraIdleStub;
import ipc.BinderStub;

public abstract class CameraIdleListenerStub extends BinderStub {

    public CameraIdleListenerStub() {
        super("com.google.android.gms.maps.internal.IOnCameraIdleListener");
    }

    @Override
    public final boolean onTransact(int code, Parcel reply, Parcel request) {
        switch (code) {
            case 1:
                ((CameraIdleStub) this).listener.onCameraIdle();
                request.writeNoException();
                return true;
            default:
                return false;
        }
    }
}
