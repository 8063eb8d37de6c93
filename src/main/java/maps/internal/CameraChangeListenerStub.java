/*
 * Receives camera-change calls over Binder: code 1 reads a CameraPosition from the incoming parcel
 * and hands it to the listener of the CameraChangeStub subclass, then replies with success.
 */
package maps.internal;

import android.os.Parcel;

import com.google.android.gms.maps.model.CameraPosition;

import app.maps.CameraChangeStub;
import ipc.BinderStub;
import ipc.ParcelUtils;

public abstract class CameraChangeListenerStub extends BinderStub {

    public CameraChangeListenerStub() {
        super("com.google.android.gms.maps.internal.IOnCameraChangeListener");
    }

    @Override
    public final boolean onTransact(int code, Parcel reply, Parcel request) {
        switch (code) {
            case 1:
                CameraPosition position = ParcelUtils.readParcelable(reply, CameraPosition.CREATOR);
                ((CameraChangeStub) this).listener.onCameraChange(position);
                request.writeNoException();
                return true;
            default:
                return false;
        }
    }
}
