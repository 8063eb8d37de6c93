package app.account.auth;

import android.os.IBinder;
import android.os.IInterface;

import aidl.AidlProxy;
import aidl.AidlStub;

public interface IAccountAccessor extends IInterface{
    public static abstract class Stub extends AidlStub implements IAccountAccessor{
        public static final int VERSION=0;

        /**
         * Passes a null descriptor to the base stub, unlike CertDataStub, which passes its
         * interface name.
         */
        protected Stub(){
            super(null);
        }

        public static final class Proxy extends AidlProxy implements IAccountAccessor{
            public Proxy(IBinder paramIBinder){
                // The descriptor passed here must match what the remote side expects for this
                // interface, or its transactions will not match.
                super(paramIBinder,"com.google.android.gms.common.internal.IAccountAccessor",0);
            }
        }
    }
}
