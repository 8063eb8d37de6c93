/*
 * Tracks the battery level of a connected device. Once the service is discovered, it either turns
 * on notifications for the level characteristic or issues one read of it. Both paths end in
 * handleLevel, which stores a valid level and passes it through forwardEvent to the owning
 * profile, which posts it to listeners. Reset puts the stored level back to -1, so a later
 * readBatteryLevel on the profile knows no value is held.
 */
package app.ble.profile;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

import app.ble.BleTask;
import app.ble.TaskCallback;
import app.ble.TaskState;
import ble.BleUuids;
import sdk.App;

// BLE battery service
public final class BatteryService extends GattServiceProfile implements TaskCallback
{
    public static final UUID serviceUuid = BleUuids.fromShort32(0x180F);
    public static final UUID levelUuid = BleUuids.fromShort32(0x2A19);

    /**
     * Chooses in onDiscovered between subscribing to level changes and reading the level once.
     */
    public boolean notifyEnabled;
    public int batteryLevel;

    public BatteryService()
    {
        super(serviceUuid);

        // -1 means no level is known, and BleClientProfile.readBatteryLevel only issues a read
        // while the field holds -1.
        batteryLevel = -1;
        notifyEnabled = true;
    }

    @Override
    public final void reset()
    {
        super.reset();

        batteryLevel = -1;
    }

    @Override
    public final void onDiscovered(BluetoothGattService service)
    {
        this.service = service;

        App.logger.debug("BleBatteryService", "[BAS] onDiscovered, autoConfigEnabled=%b", autoConfigEnabled);
        // With auto configuration off, the service is only recorded and nothing is subscribed or
        // read.
        if (!autoConfigEnabled) return;

        if (true == notifyEnabled) {
            // entype 1 is nonzero, so setNotification enables notifications, and later values
            // arrive through onCharacteristicChanged.
            setNotification(findCharacteristic(levelUuid), 1, null, null);
        } else {
            // Passing this as the TaskCallback routes the finished read to onComplete.
            readCharacteristic(findCharacteristic(levelUuid), null, false, this);
        }
    }

    /**
     * End of a level read: the value read is taken as a notified one.
     */
    @Override
    public final void onComplete(BleTask bleTask)
    {
        // A failed read leaves batteryLevel as it was.
        if (bleTask.state == TaskState.SUCCEEDED) {
            BluetoothGattCharacteristic characteristic = bleTask.characteristic;
            if (characteristic != null) {
                handleLevel(characteristic.getValue());
            }
        }
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGattCharacteristic characteristic)
    {
        final UUID charsUuid = characteristic.getUuid();
        if (levelUuid.equals(charsUuid)) {
            handleLevel(characteristic.getValue());
        }
    }

    public final void handleLevel(byte[] data)
    {
        // -1 marks a missing level
        int level = (null != data && data.length > 0) ? (int)data[0] : -1;

        if (-1 != level) {
            batteryLevel = level;
        }

        if (-1 != level) {
            // The event reaches BleClientProfile.handleUuidEvent, which posts message 1 with the
            // level as arg1.
            forwardEvent(levelUuid, level);
        }
    }
}
