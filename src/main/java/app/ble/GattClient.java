/*
 * Holds one device's GATT connection: the BluetoothGatt handle, the connection state with its last
 * reason, and the task that pending callbacks belong to. setState applies every transition,
 * broadcasts only the expected ones and cancels delayed callbacks once the state settles at
 * connected or disconnected. disconnect, or disconnectDirect as chosen by a device-model flag,
 * repeats the platform disconnect, posts the disconnecting timeout and then closes the handle at
 * once or defers the close. All delayed work goes through the queue handler with lock as its
 * token, which is how cancelPendingCallbacks finds it.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import ble.BleDevice;
import ble.ConnectionState;
import ble.PairingMode;
import sdk.App;
import app.state.BleManagerHolder;
import app.state.BleFacade;

import java.lang.reflect.Method;

/** Manages GATT connection */
public final class GattClient
{
    /**
     * Set to 2 only for one particular brand and model; every other device gets 1, and disconnect
     * then takes the disconnectDirect path.
     */
    public static final int oppoWorkaround = (Build.BRAND.equals("OPPO") && Build.MODEL.equals("F1f")) ? 2 : 1;

    public final BleDevice device;
    public final PairingMode config;
    public BluetoothGatt gatt;
    public ConnectionState state;
    public int lastReason;

    public GattTask currentOperation; // Used by callbacks
    public boolean closeDeferred;

    public boolean closePending; // True if closing GATT was deferred until the disconnect completes
    /**
     * Serves as the token for posted callbacks, so removing by it clears those callbacks without
     * touching other work on the handler.
     */
    public final Object lock = new Object();

    public boolean autoReconnect;
    public int pendingCount;

    public final TimeoutRunnable closeTask = new TimeoutRunnable(this, 0),
                                  disconnectTask = new TimeoutRunnable(this, 1);
    public final ConnectionHolder gattCallback = new ConnectionHolder(this);

    public GattClient(BleDevice device, PairingMode config)
    {
        this.device = device;
        this.config = config;
        state = ConnectionState.DISCONNECTED;
    }

    public static Handler mainHandler()
    {
        return GattRequestQueue.getInstance(null).queue.handler;
    }

    public final void cancelPendingCallbacks()
    {
        // Removes every callback and message posted with lock as the token, including the
        // disconnect timeout.
        mainHandler().removeCallbacksAndMessages(lock);
    }

    /**
     * Pending callbacks are cancelled on every call that lands on connected or disconnected, even
     * when nothing changed, so a timeout posted earlier cannot fire afterwards.
     */
    public final void setState(ConnectionState state, int reason)
    {
        final ConnectionState oldState = this.state;
        final int oldReason = lastReason;
        boolean notify = true;

        // Expected moves are disconnected to connecting or connected, connecting to connected or
        // disconnected, connected to disconnecting or disconnected, and disconnecting to
        // disconnected; any other change, e.g. connecting to disconnecting or one from an unlisted
        // state, is logged as a warning and not broadcast.
        if (state != oldState)
        {
            if (oldState == ConnectionState.DISCONNECTED) // disconnected -> connecting or connected
            {
                if (!(state == ConnectionState.CONNECTING || state == ConnectionState.CONNECTED))
                    notify = false;
            }
            else if (oldState == ConnectionState.CONNECTING) // connecting -> connected or disconnected
            {
                if (!(state == ConnectionState.CONNECTED || state == ConnectionState.DISCONNECTED))
                    notify = false;
            }
            else if (oldState == ConnectionState.CONNECTED) // connected -> disconnecting or disconnected
            {
                if (!(state == ConnectionState.DISCONNECTING || state == ConnectionState.DISCONNECTED))
                    notify = false;
            }
            else if (oldState == ConnectionState.DISCONNECTING) // disconnecting -> disconnected
            {
                if (state != ConnectionState.DISCONNECTED)
                    notify = false;
            }
            else
            {
                notify = false;
            }

            if (!notify)
            {
                App.log.warn("g", "[GATT] NON-REASONABLE TRANSITION (%s->%s)!", oldState, state);
            }

            // The new state is applied even for an unexpected transition
            this.state = state;
            this.lastReason = reason;
        }
        else if (reason != oldReason)
        {
            // A repeated state with a new reason, e.g. disconnected again with a different reason,
            // is still broadcast.
            lastReason = reason; // Update reason for the same state
        }
        else
        {
            notify = false; // Nothing changed
        }

        // Cancel pending delayed callbacks
        if (state == ConnectionState.CONNECTED || state == ConnectionState.DISCONNECTED)
            cancelPendingCallbacks();

        // Broadcast state change
        if (notify)
            BleFacade.manager.onBleConnectionChange(this, state, reason);
    }

    /**
     * Use to initiate disconnection asynchronously
     * @param notifyEvent Schedule the disconnect timeout task
     */
    public final void disconnect(boolean notifyEvent)
    {
        // Flag value 1 routes to disconnectDirect, which always makes the close decision; the path
        // below only closes when closeDeferred is set.
        if (oppoWorkaround == 1)
        {
        	disconnectDirect(notifyEvent);
            return;
        }

        final boolean open = gatt != null;
        App.log.verbose("g", "[GATT] disconnect1, open=%b, notify=%b, state=%s", open, notifyEvent, state);

        if (!open) // Assume disconnected and closed
            return;

        // Ignore delayed disconnect callbacks
        cancelPendingCallbacks();

        final ConnectionState state = this.state;
        boolean stopping = false;
        final ConnectionState CONNECTED = ConnectionState.CONNECTED;

        // Only a live or pending connection is torn down; in the disconnecting or disconnected
        // state the method goes straight to the close decision.
        if (state == CONNECTED || state == ConnectionState.CONNECTING)
        {
        	stopping = true;
            final int minPeriod;

            if (state == CONNECTED)
            {
                // A connected link gets its disconnect timeout after 3000 ms; a connecting one
                // gets it posted with no delay.
                minPeriod = 3000;
            }
            else // Connecting
            {
                minPeriod = 0;
            }

            disconnectGatt();

            if (notifyEvent)
            {
                // Times out the "disconnecting" state
                final Runnable task = disconnectTask;
                final int delay = minPeriod;
                // Posted with lock as the token, so setState reaching connected or disconnected,
                // or the next disconnect, removes it.
                BleUtils.postDelayed(mainHandler(), task, lock, delay, true);
            }
        }

        if (closeDeferred)
        {
            // Closing is deferred only for a connected link disconnected with notifyEvent set,
            // e.g. connected with notify gives closePending true and keeps the handle open, while
            // connecting, or notify false, closes at once.
            closePending = stopping && notifyEvent && this.state == CONNECTED;
            App.log.debug("g", "[GATT] closeGatt, defer=%b", closePending);
            if (!closePending)
                closeGatt();
        }

        // The running task is dropped, so callbacks arriving after this find no current operation.
        currentOperation = null;
    }

    public final void disconnectDirect(boolean notifyEvent)
    {
        final boolean open = gatt != null;
        App.log.verbose("g", "[GATT] disconnect0, open=%b, notify=%b, state=%s", open, notifyEvent, state);

        if (!open) // Assume disconnected and closed
            return;

        // Ignore delayed disconnect callbacks
        cancelPendingCallbacks();

        final ConnectionState state = this.state;
        boolean stopping = false;
        final ConnectionState CONNECTED = ConnectionState.CONNECTED;

        if (state == CONNECTED || state == ConnectionState.CONNECTING)
        {
            stopping = true;

            final int minPeriod;

            if (state == CONNECTED)
            {
                minPeriod = 3000;
            }
            else // Connecting
            {
                minPeriod = 0;
            }

            disconnectGatt();

            if (notifyEvent)
            {
                // Times out the "disconnecting" state
                final Runnable task = disconnectTask;
                final int delay = minPeriod;
                BleUtils.postDelayed(mainHandler(), task, lock, delay, true);
            }
        }

        // Unlike disconnect, the close decision here does not depend on closeDeferred.
        closePending = stopping && notifyEvent && this.state == CONNECTED;
        App.log.debug("g", "[GATT] closeGatt, defer=%b", closePending);
        if (!closePending)
            closeGatt();

        currentOperation = null;
    }

    public final void disconnectGatt()
    {
        if (gatt == null)
            return;

        // Repeat the disconnect request for up to a second while the device still reports a connection
    	final long startuptime = SystemClock.elapsedRealtime();
    	final BleDevice device = this.device;
        int count = 0, conState;
        do
        {
        	// The request is sent at least once, and the number of attempts is logged with the
        	// last state seen.
        	gatt.disconnect();

            conState = BleManagerHolder.manager.bluetoothManager.getConnectionState(device.nativeDevice, BluetoothGatt.GATT);
            count++;
        }
        while (conState == BluetoothGatt.STATE_CONNECTED && SystemClock.elapsedRealtime() - startuptime < 1000);

        App.log.debug("g", "[GATT] closeConnection, device=%s, conState=%d, count=%d", device, conState, count);
    }

    public final void closeGatt()
    {
        if (gatt == null)
            return;

        try
        {
            // Any exception from close is swallowed and gatt is cleared in finally, so after this
            // call the handle is null.
            gatt.close();
        }
        catch (Exception e) {}
        finally
        {
            gatt = null;
        }
    }

    public final boolean refreshGattCache()
    {
        boolean result = false;

        Method refresh = null;
        try
        {
            // refresh is not part of the public BluetoothGatt API, so it is looked up by
            // reflection; if it is absent or the call fails, false is returned.
            refresh = BluetoothGatt.class.getMethod("refresh");
        }
        catch (Exception e) {}

        if (gatt != null && refresh != null)
        {
            try
            {
                // A call that throws, or returns something other than a Boolean, leaves result
                // false.
                result = (Boolean)refresh.invoke(gatt);
            }
            catch (Exception e) {}
        }

        return result;
    }
}
