/*
 * Stand-in for a QB wristband pedometer (a "Q-Band", DeviceModel.Q60; a host these machines lack):
 * offers the RSC service 0x1814 with the RSC measurement 0x2A53 (notify), the RSC feature 0x2A54 and
 * the QB command characteristic 0x2AFF, plus Battery, and speaks the QB protocol the app's pedometer
 * client (app.pedometer) implies, in StandInDevice's frames [cmd][option u24][payload]:
 *   0 sets the read address; a read of 0x2AFF answers [address & 0xFF] + the register's 19 bytes:
 *   0xFFFFFF runtime variables (u8 state, u32 step record count, s32 last record index, u64 device
 *   clock in µs since 2013-01-01), 0xFFFFFE authentication random, 0xFFFFFD calibration;
 *   3 (link priority), 4 (tracker mode), 0x13 (RSC extension notify) and 21 (option: next midnight in
 *   65536 µs units; u16 day index, u64 UTC µs, u32 local s) are acknowledged and kept in frames.
 * sendSteps notifies a step record: the RSC measurement [flags][speed u16, 1/256 m/s][cadence], then
 * u32 steps, two screen id bytes, s16 calories (kcal), u8 UV index x10, all little-endian.
 *
 *   StandInQb band = StandInQb.install(context, "00:18:8C:36:00:03");
 *   band.setRuntimeVariables(1, 12, 11, clockMicros); ... band.sendSteps(4321, 0x0305, 150, 57);
 */
package standin;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;

public final class StandInQb extends StandInDevice {
    public static final UUID RSC_SERVICE_UUID = uuid16(0x1814);
    public static final UUID MEASUREMENT_UUID = uuid16(0x2A53);
    public static final UUID FEATURE_UUID = uuid16(0x2A54);

    public final BluetoothGattCharacteristic measurement;

    private StandInQb(Context context, String address) {
        super(context, "Q-Band", address, RSC_SERVICE_UUID, 64 * 1024);
        measurement = new BluetoothGattCharacteristic(MEASUREMENT_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        measurement.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        commandService.addCharacteristic(measurement);
        BluetoothGattCharacteristic feature = new BluetoothGattCharacteristic(FEATURE_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        feature.setValue(new byte[] {0, 0});
        commandService.addCharacteristic(feature);
        memory.setRegister(0xFFFFFE, new byte[] {0x5A, 0x17, 0x2C, 0x09});
    }

    public static StandInQb install(Context context, String address) {
        return new StandInQb(context, address);
    }

    /** The runtime variables register 0xFFFFFF. */
    public void setRuntimeVariables(int state, int recordCount, int lastIndex, long clockMicros) {
        byte[] value = new byte[19];
        value[0] = (byte) state;
        put(value, 1, recordCount, 4);
        put(value, 5, lastIndex, 4);
        put(value, 9, clockMicros, 8);
        memory.setRegister(0xFFFFFF, value);
    }

    /** True once the app has switched the measurement notifications on. */
    public boolean notifying() {
        byte[] cccd = measurement.getDescriptor(CLIENT_CONFIG_UUID).getValue();
        return cccd != null && cccd.length > 0 && cccd[0] != 0;
    }

    /** Notifies one step record (speed 0, cadence 0), when the app listens. */
    public void sendSteps(long steps, int screen, int calories, int uvTenths) {
        byte[] value = new byte[13];
        put(value, 4, steps, 4);
        value[8] = (byte) (screen >> 8);
        value[9] = (byte) screen;
        put(value, 10, calories, 2);
        value[12] = (byte) uvTenths;
        measurement.setValue(value);
        if (notifying() && app != null) {
            app.onCharacteristicChanged(gatt, measurement);
        }
    }

    @Override
    protected void onConnect(ShadowBluetoothGatt shadow) {
        shadow.allowCharacteristicNotification(measurement);
    }

    @Override
    protected boolean onCommand(int cmd, int option, byte[] payload) {
        return cmd == 4 || cmd == 0x13 || super.onCommand(cmd, option, payload);
    }
}
