/*
 * Rebuilds a ResolveAccountResponse from a safe-parcel payload by reading field headers up to the
 * object's end position, dispatching on each field id, and calling the constructor with whatever
 * was found.
 */
package app.account.auth;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ResolveAccountResponseCreator implements Parcelable.Creator{
    @Override
    public final Object createFromParcel(Parcel paramParcel){
        int i=SafeParcelReader.validateObjectHeader(paramParcel);
        IBinder localIBinder=null;
        ConnectionResult localAccount=null;
        boolean flag1=false;
        boolean flag2=false;
        // Fields absent from the parcel keep these defaults: version 0, a null binder and result,
        // and both flags false.
        int j=0;
        int k;
        int m;
        while(paramParcel.dataPosition()<i){
            k=paramParcel.readInt();
            // Casting to char keeps the low 16 bits of the header as the field id, so 0x00040005
            // gives 5.
            m=(char)k;
            switch(m){

                case 5:
                    flag2=SafeParcelReader.readBoolean(paramParcel,k);
                    break;
                case 4:
                    flag1=SafeParcelReader.readBoolean(paramParcel,k);
                    break;
                case 3:
                    localAccount=SafeParcelReader.createParcelable(paramParcel,k,ConnectionResult.CREATOR);
                    break;
                case 2:
                    localIBinder=SafeParcelReader.readIBinder(paramParcel,k);
                    break;
                case 1:
                    j=SafeParcelReader.readInt(paramParcel,k);
                    break;
                default:
                    // Unknown ids are skipped by their size, so payloads with extra fields still
                    // parse.
                    SafeParcelReader.skipUnknownField(paramParcel,k);
            }
        }
        // Throws if reading stopped anywhere other than the recorded end.
        SafeParcelReader.ensureAtEnd(paramParcel,i);

        return new ResolveAccountResponse(j,localIBinder,localAccount,flag1,flag2);
    }

    @Override
    public final Object[] newArray(int size){
        return new ResolveAccountResponse[size];
    }
}
