package maps.internal;

import android.os.IInterface;
import android.os.RemoteException;

import wrapper.CertData;
import ipc.UiSettingsDelegate;

public interface MapDelegate extends IInterface {

    /**
     * Returns a delegate for the UI settings.
     */
    UiSettingsDelegate getUiSettings() throws RemoteException;

    void setInfoWindowAdapter(CertData wrapper) throws RemoteException;

    MapFragmentDelegate getFragmentDelegate(CertData activity) throws RemoteException;

    ProjectionDelegate getProjection() throws RemoteException;
}
