/*
 * Relays Bluetooth state and scan callbacks through a handler queue. Each listener method enqueues
 * its argument with a code. When handleCallbackMessage runs, it calls the matching method on the
 * target listener. Code 0 carries the old and new states in a Payload, code 1 carries a scan
 * result and code 2 carries an exception, each as the message object.
 */
package app.messaging;

import android.os.Message;

import app.util.callback.HandlerQueue;
import ble.BluetoothState;
import ble.ScanResultEvent;
import errors.BleException;

public final class StateEventHandler extends HandlerQueue implements BleScanListener
{
    /**
     * Casts the target to BleScanListener. For codes other than 0 to 2 it returns false and calls
     * nothing.
     */
    @Override
    public final boolean handleCallbackMessage(Object target, Message message)
    {
        BleScanListener listener = (BleScanListener)target;
        int what = message.what;
        boolean handled = true;
        if(what != 0)
        {
            if(what != 1)
            {
                if(what != 2)
                {
                    handled = false;
                }
                else
                {
                    listener.onBleException((BleException)message.obj);
                }
            }
            else
            {
                listener.onScanResult((ScanResultEvent)message.obj);
            }
        }
        else
        {
            Payload payload = (Payload)message.obj;
            listener.onStateChanged((BluetoothState)payload.first, (BluetoothState)payload.second);
        }

        return handled;
    }

    @Override
    public final void onBleException(BleException exception)
    {
        this.enqueue(exception, 2, 0, 0);
    }

    @Override
    public final void onScanResult(ScanResultEvent event)
    {
        this.enqueue(event, 1, 0, 0);
    }

    @Override
    public final void onStateChanged(BluetoothState oldState, BluetoothState newState)
    {
        Payload payload = new Payload(oldState, newState);
        // The state values also go into arg1 and arg2, but dispatch reads only the Payload. Both
        // states must be non-null because their value fields are read here.
        this.enqueue(payload, 0, oldState.value, newState.value);
    }
}
