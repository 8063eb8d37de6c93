/*
 * Receives every BluetoothGattCallback event for one GattClient and, apart from logging and
 * connection bookkeeping, does no work on the callback thread: each event is wrapped in a Runnable
 * and posted to the client's main handler, where the current GattTask receives its result. Kind
 * numbers tell the shared runnable classes which event they carry. The connection-state callback
 * also reconciles the reported state with the system's, closes a GATT whose close was requested,
 * and maps the state to ConnectionState.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import app.ble.profile.BleClientProfile;
import app.ble.profile.GattServiceProfile;
import app.dfu.CallbackRunnable;
import app.state.BleManagerHolder;
import ble.BleDevice;
import ble.ConnectionState;
import ble.DeviceManager;
import app.state.BleFacade;
import sdk.App;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

public final class ConnectionHolder extends BluetoothGattCallback {
    public final static int flags = 0;
    
    public final GattClient manager;
    
    public ConnectionHolder(GattClient manager) {
        this.manager = manager;
    }
    
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        manager.mainHandler().post(() -> dispatchChange(characteristic));
    }

    /**
     * Hands a notified value to every profile service on this connection's device that knows its
     * service.
     */
    public final void dispatchChange(BluetoothGattCharacteristic characteristic) {
        DeviceManager manager = BleFacade.manager;
        BluetoothGattService service = characteristic.getService();
        // A characteristic without a service cannot be matched to a profile and is
        // dropped.
        if (service != null) {
            // Each client session on the connection's device gets the change if it knows
            // the service.
            ArrayList<BleClientProfile> sessions = (ArrayList<BleClientProfile>) manager.getSessionsFor(this.manager.device);
            Iterator<BleClientProfile> iterator = sessions.iterator();

            while (iterator.hasNext()) {
                BleClientProfile session = iterator.next();
                UUID serviceUuid = service.getUuid();
                GattServiceProfile profile = session.findService(serviceUuid);
                if (profile != null) {
                    profile.onCharacteristicChanged(characteristic);
                }
            }
        }
    }
    
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Characteristic results use kind 1 for read and 0 for write; descriptor results use the
        // opposite, 0 for read and 1 for write.
        manager.mainHandler().post(new CharacteristicResultRunnable(this, gatt, characteristic, status, 1));
    }
    
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        manager.mainHandler().post(new CharacteristicResultRunnable(this, gatt, characteristic, status, 0));
    }
    
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        GattClient manager = this.manager;
        BleDevice device = manager.device;
        // The system's current GATT state for the device, used to check the state this callback
        // reports.
        int curState = BleManagerHolder.manager.bluetoothManager.getConnectionState(device.nativeDevice,
                BluetoothProfile.GATT);
        App.logger.log("g", "[GATT] onConnectionStateChange, device=%s, newState=%s, conState=%s, status=%s",
                gatt.getDevice(), GattConstantNames.describe(GattConstantNames.profileStateNames, newState),
                GattConstantNames.describe(GattConstantNames.profileStateNames, curState),
                GattConstantNames.describe(GattConstantNames.gattErrorNames, status));
        manager.cancelPendingCallbacks();
    
        ConnectionState newConnectionState;
    
        // When the two disagree, a non-zero status forces DISCONNECTED and status 0 trusts
        // newState. Example: newState CONNECTED (2), system state 0 and status 0 gives 2; the same
        // with any non-zero status gives 0.
        if (curState != newState) {
            if (status != 0) {
                curState = BluetoothProfile.STATE_DISCONNECTED;
            }
            else {
                curState = newState;
            }
        }
    
        // Only a DISCONNECTED report closes a pending GATT, and the flag is cleared first so the
        // close happens once.
        if (newState == BluetoothProfile.STATE_DISCONNECTED && manager.closePending) {
            manager.closePending = false;
            manager.closeGatt();
        }
    
        // The state value is used as an index into ConnectionState's declared constants; values
        // outside that range give null, which is still posted.
        if (curState < 0 || curState >= ConnectionState.values().length) {
            newConnectionState = null;
        }
        else {
            newConnectionState = ConnectionState.values()[curState];
        }
    
        ConnectionState connectionState;
    
        if (newState < 0 || newState >= ConnectionState.values().length) {
            connectionState = null;
        }
        else {
            connectionState = ConnectionState.values()[newState];
        }
        
        // Posts the reconciled state together with the raw status.
        GattClient.mainHandler().post(new ConnectStateRunnable(this, newConnectionState, status));
    }
    
    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        manager.mainHandler().post(new DescriptorResultRunnable(this, gatt, descriptor, status, 0));
    }
    
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        manager.mainHandler().post(new DescriptorResultRunnable(this, gatt, descriptor, status, 1));
    }
    
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // MTU and RSSI share MtuRssiRunnable, with kind 0 for MTU and 1 for RSSI.
        manager.mainHandler().post(new MtuRssiRunnable(this, gatt, mtu, status, 0));
    }
    
    @Override
    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        // A PHY read uses kind 1 and a PHY update kind 0.
        manager.mainHandler().post(new PhyResultRunnable(this, gatt, txPhy, rxPhy, status, 1));
    }
    
    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        manager.mainHandler().post(new PhyResultRunnable(this, gatt, txPhy, rxPhy, status, 0));
    }
    
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        manager.mainHandler().post(new MtuRssiRunnable(this, gatt, rssi, status, 1));
    }
    
    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        manager.mainHandler().post(new CallbackRunnable(this, gatt, status, 2));
    }
    
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        App.logger.log("g", "[GATT] onServicesDiscovered, device=%s, status=%s",
                gatt.getDevice(), GattConstantNames.describe(GattConstantNames.gattErrorNames, status));
        // DiscoverResultRunnable takes the status first, unlike the other runnables.
        manager.mainHandler().post(new DiscoverResultRunnable(status, this));
    }
}
