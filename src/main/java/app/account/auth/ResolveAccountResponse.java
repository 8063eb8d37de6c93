/*
 * Parcelable result of an account resolution: a version code, an optional account binder, a
 * ConnectionResult and two flags. writeToParcel emits them as safe-parcel fields 1 to 5, which
 * ResolveAccountResponseCreator reads back and passes to the constructor in the same order. equals
 * looks only at the connection result and at the accessors obtained from the two binders.
 */
package app.account.auth;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class ResolveAccountResponse extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ResolveAccountResponse> CREATOR =new ResolveAccountResponseCreator();

    public final int versionCode;
    public final IBinder accountBinder;
    public final ConnectionResult connectionResult;
    /**
     * Neither flag nor versionCode takes part in equals, so responses that differ only in these
     * compare equal.
     */
    public final boolean saveDefaultAccount;
    public final boolean fromCrossClientAuth;

    @Override
    public final boolean equals(Object paramObject){
        if(this==paramObject)
            return true;
        if(!(paramObject instanceof ResolveAccountResponse))
            return false;
        ResolveAccountResponse other=(ResolveAccountResponse)paramObject;
        // The connection results must match first; otherwise the method falls through to false
        // without touching the binders.
        if(connectionResult.equals(other.connectionResult)){
            int version=IAccountAccessor.Stub.VERSION;
            IAccountAccessor localIAccountAccessor1;
            // Each binder becomes an accessor: the same-process object if queryLocalInterface
            // finds one for the descriptor, otherwise a new Proxy around the binder.
            if(this.accountBinder!=null){
                IInterface searchedLocalIAccountAccessor1=this.accountBinder.queryLocalInterface("com.google.android.gms.common.internal.IAccountAccessor");
                if((searchedLocalIAccountAccessor1 instanceof IAccountAccessor)){
                    localIAccountAccessor1=(IAccountAccessor)searchedLocalIAccountAccessor1;
                }
                else{
                    localIAccountAccessor1=new IAccountAccessor.Stub.Proxy(this.accountBinder);
                }
            }
            else{
                localIAccountAccessor1=null;
            }
            IAccountAccessor localIAccountAccessor2=null;
            // A null binder leaves the accessor null, and when only this side is null the
            // comparison below yields false.
            if(other.accountBinder!=null){
                IInterface searchedLocalIAccountAccessor2=other.accountBinder.queryLocalInterface("com.google.android.gms.common.internal.IAccountAccessor");
                if((searchedLocalIAccountAccessor2 instanceof IAccountAccessor)){
                    localIAccountAccessor2=(IAccountAccessor)searchedLocalIAccountAccessor2;
                }
                else{
                    localIAccountAccessor2=new IAccountAccessor.Stub.Proxy(other.accountBinder);
                }
            }

            // Two responses without a binder are treated as having matching accessors.
            if(localIAccountAccessor1==null ? localIAccountAccessor2==null : localIAccountAccessor1.equals(localIAccountAccessor2))
                return true;
        }
        return false;
    }

    @Override
    public final void writeToParcel(Parcel paramParcel, int paramInt){
        // Once finishObjectHeader runs, the header records the payload size, which tells the
        // creator where this object ends.
        int i= SafeParcelWriter.beginObjectHeader(paramParcel);
        SafeParcelWriter.writeInt(paramParcel,1,this.versionCode);
        // With the last argument false, a null binder writes no field at all, and the creator then
        // leaves the binder null.
        SafeParcelWriter.writeIBinder(paramParcel,2,this.accountBinder,false);
        SafeParcelWriter.writeParcelable(paramParcel,3,this.connectionResult,paramInt,false);
        SafeParcelWriter.writeBoolean(paramParcel,4,this.saveDefaultAccount);
        SafeParcelWriter.writeBoolean(paramParcel,5,this.fromCrossClientAuth);
        SafeParcelWriter.finishObjectHeader(paramParcel,i);
    }

    public ResolveAccountResponse(int versionCode,IBinder paramIBinder,ConnectionResult connectionResult,boolean paramBoolean1,boolean paramBoolean2){
        this.versionCode=versionCode;
        this.accountBinder=paramIBinder;
        this.connectionResult=connectionResult;
        this.saveDefaultAccount=paramBoolean1;
        this.fromCrossClientAuth=paramBoolean2;
    }
}
