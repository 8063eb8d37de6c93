/*
 * Handles completion of GATT characteristic reads for an RSC pedometer. Operation 0 reads the
 * feature value, and any other operation reads the sensor location. Each branch waits until the
 * task is done, decodes the value, logs it, and then reports to the profile listener with code 201
 * or 202, on success and on failure alike. A successful first feature read chains a location read
 * with a new callback for operation 1, so the two reads run one after the other for the same
 * device.
 */
package sensor;

import android.bluetooth.BluetoothGattCharacteristic;

import app.pedometer.AddressConverter;
import app.ble.BleTask;
import app.ble.GattConstantNames;
import app.ble.TaskCallback;
import app.ble.TaskState;
import app.ble.profile.GattServiceProfile;
import app.rsc.RscPedometer;
import log.Logger;
import sdk.App;


import java.util.UUID;

public final class RscReadCallback implements TaskCallback {
    public final RscPedometer device;
    /**
     * 0 selects the feature-read branch; any other value selects the sensor-location branch.
     */
    public final int operation;


    public RscReadCallback(RscPedometer device, int operation) {
        this.operation = operation;
        this.device = device;
    }

    @Override
    public final void onComplete(BleTask bleTask) {
        boolean firstRead = false;
        int feature = 0;
        int rawLocation = -1;
        SensorLocation sensorLocation = null;
        TaskState taskState;
        int status;
        BluetoothGattCharacteristic characteristic;
        switch (this.operation) {
            case 0:

                taskState = bleTask.state;
                // Intermediate task states also arrive here, and nothing is reported until the
                // task is done.
                if (!taskState.isDone())
                    return;
                status = bleTask.status;
                if (taskState == TaskState.SUCCEEDED && (characteristic = bleTask.characteristic) != null) {
                    byte[] value = characteristic.getValue();
                    // A featureValue of -1 means no feature has been stored yet, so the location
                    // follow-up happens only on the read that replaces -1.
                    if (this.device.featureValue == -1)
                        firstRead = true;
                    // Reads a 16-bit value from offset 0 of the payload.
                    this.device.featureValue = AddressConverter.readInt16(0, value);
                    GattServiceProfile gattProfile = this.device.service;
                    gattProfile.getClass();
                    Logger bleLogger = App.logger;
                    UUID measurementUuid = RscPedometer.measurementUuid;
                    Object[] values = new Object[1];
                    values[0] = Integer.valueOf(this.device.featureValue);
                    bleLogger.debug("RscPedometer", "[RSC:PED] readRscFeature, feature=0x%x", values);
                    feature = this.device.featureValue;
                    // The location read is chained only when the device also has needSensorRead
                    // set. The feature result is still reported below either way.
                    if (firstRead && this.device.needSensorRead) {
                        RscReadCallback readCallback = new RscReadCallback(this.device, 1);
                        UUID sensorLocationUuid = RscPedometer.sensorLocationUuid;
                        BluetoothGattCharacteristic locationCharacteristic = gattProfile.findCharacteristic(sensorLocationUuid);
                        gattProfile.readCharacteristic(locationCharacteristic, null, false, readCallback);
                    }
                } else {
                    Logger bleLogger = App.logger;
                    UUID measurementUuid = RscPedometer.measurementUuid;
                    Object[] values = new Object[1];
                    values[0] = GattConstantNames.describe(GattConstantNames.gattErrorNames, status);
                    bleLogger.error("RscPedometer", "[RSC:PED] readRscFeature failed! status=%s", values);
                }
                // On failure, feature stays 0 and status carries the GATT status for the listener
                // to judge.
                this.device.service.profile.sendMessage(null, 201, feature, status);
                return;

            default:

                taskState = bleTask.state;
                if (!taskState.isDone())
                    return;
                status = bleTask.status;
                if (taskState == TaskState.SUCCEEDED && (characteristic = bleTask.characteristic) != null) {
                    byte[] value = characteristic.getValue();
                    // The first byte is read unsigned, so 0xFF gives 255 rather than -1. Any value
                    // at or beyond the number of SensorLocation constants becomes RESERVED.
                    rawLocation = 0xFF & value[0];
                    SensorLocation[] locations = SensorLocation.values();
                    if (rawLocation < 0 || rawLocation >= locations.length) {
                        sensorLocation = SensorLocation.RESERVED;
                    } else {
                        sensorLocation = locations[rawLocation];
                    }
                    this.device.getClass();
                    Logger bleLogger = App.logger;
                    UUID measurementUuid = RscPedometer.measurementUuid;
                    Object[] values = new Object[1];
                    if (sensorLocation != null) {
                        values[0] = sensorLocation;
                        bleLogger.debug("RscPedometer", "[RSC:PED] readSensorLocation, snrLoc=%s", values);
                    } else {
                        values[0] = rawLocation;
                        bleLogger.warn("RscPedometer", "[RSC:PED] readSensorLocation, snrLoc=%d", values);
                        status = 1309;
                    }
                } else {
                    Logger bleLogger = App.logger;
                    UUID measurementUuid = RscPedometer.measurementUuid;
                    Object[] values = new Object[1];
                    values[0] = GattConstantNames.describe(GattConstantNames.gattErrorNames, status);
                    bleLogger.error("RscPedometer", "[RSC:PED] readSensorLocation failed! status=%s", values);
                }
                // On failure, sensorLocation is null and rawLocation is -1, and these are reported
                // together with the failing status.
                this.device.service.profile.sendMessage(sensorLocation, 202, rawLocation, status);
                return;
        }
    }
}
