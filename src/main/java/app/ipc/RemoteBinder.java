/*
 * Binder that is its own IInterface: asBinder returns this same object.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class RemoteBinder extends Binder implements IInterface {

    @Override
    public IBinder asBinder() {
        return this;
    }
}
