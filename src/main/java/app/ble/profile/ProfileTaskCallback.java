/*
 * Task callbacks of the profiles, picked by kind: 7 ends a service discovery of a BleClientProfile
 * (target), 8 chains the Device Information reads of a DeviceInfoService (target). Like every
 * TaskCallback it hears each state change of the task and acts on the final one. As a
 * ResultCallback, 9 turns the reply of the GW1's command 34 into a scan record for its
 * ScanLogCallback (target).
 */
package app.ble.profile;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import app.ble.BleTask;
import app.ble.GattTask;
import app.ble.TaskCallback;
import app.ble.TaskState;
import app.dralania.ScanLogCallback;
import app.pedometer.AddressConverter;
import app.state.BleFacade;
import ble.BleUuids;
import ble.DeviceInfo;

import java.util.ArrayList;

public final class ProfileTaskCallback implements TaskCallback, ResultCallback {
    public final int kind;
    public final Object target;

    public ProfileTaskCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onComplete(BleTask task) {
        if (!task.state.isDone()) {
            return;
        }
        switch (kind) {
            case 7: {
                BleClientProfile profile = (BleClientProfile) target;
                if (task.state == TaskState.SUCCEEDED) {
                    // Each service of the profile gets the GATT service of its UUID; one the device
                    // lacks stays undiscovered, and the ready status then says "not found" (10).
                    BluetoothGatt gatt = ((GattTask) task).client.gatt;
                    for (GattServiceProfile service : (ArrayList<GattServiceProfile>) profile.childProfiles) {
                        BluetoothGattService found = gatt != null ? gatt.getService(service.uuid) : null;
                        if (found != null) {
                            service.onDiscovered(found);
                        }
                    }
                    GattServiceProfile primary = profile.primaryService;
                    profile.sendMessage(null, 10, primary == null || primary.service != null ? 0 : 10, 0);
                } else if (task.state != TaskState.CANCELLED) {
                    // Two more rounds of discovery, then the link is dropped (a tracked device is
                    // connected again by DeviceManager.processSessions).
                    if (++profile.discoverCount < 3) {
                        profile.discoverServices();
                    } else {
                        BleFacade.manager.disconnect(profile.session, false);
                    }
                }
                break;
            }
            case 8: {
                DeviceInfoService service = (DeviceInfoService) target;
                BluetoothGattCharacteristic chars = task.characteristic;
                if (task.state == TaskState.SUCCEEDED && chars != null && chars.getValue() != null) {
                    byte[] value = chars.getValue();
                    int id = BleUuids.toShortUuid(chars.getUuid());
                    if (id == 0x2A50) {
                        // PnP ID: vendor id source, vendor id, product id, product version
                        if (value.length >= 7) {
                            service.info.vendorId = new DeviceInfo.VendorInfo(value[0] & 0xFF,
                                    AddressConverter.readInt16(1, value), AddressConverter.readInt16(3, value),
                                    AddressConverter.readInt16(5, value));
                        }
                    } else {
                        // 0x2A23 system id .. 0x2A29 manufacturer name go to slots 0..6
                        service.info.setString(id - 0x2A23, value);
                    }
                }
                BluetoothGattCharacteristic next = service.nextCharacteristic(chars);
                if (next == null || !service.readCharacteristic(next, null, false, this)) {
                    service.info.timestamp = System.currentTimeMillis();
                    service.forwardEvent(DeviceInfoService.serviceUuid, service.info);
                }
                break;
            }
        }
    }

    @Override
    public final void onResult(long time, byte[] data, Object result, int status) {
        switch (kind) {
            case 9:
                ScanLogCallback.onReadDralaNiaItem((ResultCallback) target, time, data, status);
                break;
        }
    }
}
