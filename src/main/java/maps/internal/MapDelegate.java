package maps.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import ipc.UiSettingsDelegate;

public interface MapDelegate extends IInterface {

    /**
     * Returns a delegate for the UI settings.
     */
    UiSettingsDelegate getUiSettings() throws RemoteException;

    void setInfoWindowAdapter(IObjectWrapper wrapper) throws RemoteException;

    MapFragmentDelegate getFragmentDelegate(IObjectWrapper activity) throws RemoteException;

    ProjectionDelegate getProjection() throws RemoteException;
}
