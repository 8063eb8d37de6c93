/*
 * Runs a Looper on its own thread and gives the owning BleHandler a Handler on it that dispatches
 * to owner.callback; owner.handler stays unset until run starts.
 */
package ble;

import android.os.Handler;
import android.os.Looper;

public final class BleHandlerThread extends Thread
{
    public final BleHandler owner;

    public BleHandlerThread(BleHandler handler) {
        super();
        owner = handler;
    }

    @Override
    public final void run()
    {
        Looper.prepare();
        Looper looper = Looper.myLooper();
        owner.handler = new Handler(looper, owner.callback);
        Looper.loop();
    }

}
