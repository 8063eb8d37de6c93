/*
 * Binder stub answering two transaction codes for CertDataImpl: code 2 replies with its version
 * and code 1 with its certificate wrapper. Handled codes return true and any other code returns
 * false.
 */
package app.account.auth;

import android.os.Parcel;

import aidl.AidlStub;
import aidl.ParcelConstants;
import com.google.android.gms.dynamic.IObjectWrapper;
import common.CertDataImpl;

public abstract class CertDataStub extends AidlStub implements ICertData{
    public CertDataStub(){
        super("com.google.android.gms.common.internal.ICertData");
    }
    @Override
    public final boolean dispatchTransaction(int paramInt,Parcel paramParcel1,Parcel paramParcel2){
        switch(paramInt){
            default:
                return false;
            case 2:
                int i=((CertDataImpl)this).version;
                // The no-exception marker is written before the result, which is the order a
                // reader of the reply expects.
                paramParcel2.writeNoException();
                paramParcel2.writeInt(i);
                break;
            case 1:
                IObjectWrapper certData=((CertDataImpl)this).getCertData();
                paramParcel2.writeNoException();
                int marker=ParcelConstants.INIT_MARKER;
                paramParcel2.writeStrongInterface(certData);
        }

        return true;
    }

}
