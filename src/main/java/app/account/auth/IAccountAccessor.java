/*
 * Binder interface with a local Stub base and a Proxy that wraps a remote IBinder under the
 * IAccountAccessor descriptor; ResolveAccountResponse.equals builds a Proxy when a binder has no
 * local implementation.
 */
package app.account.auth;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.common.zza;
import com.google.android.gms.internal.common.zzb;

public interface IAccountAccessor extends IInterface{
    public static abstract class Stub extends zza implements IAccountAccessor{
        public static final int VERSION=0;

        protected Stub(){
            super(null);
        }

        public static final class Proxy extends zzb implements IAccountAccessor{
            public Proxy(IBinder paramIBinder){
                super(paramIBinder,"com.google.android.gms.common.internal.IAccountAccessor");
            }
        }
    }
}
