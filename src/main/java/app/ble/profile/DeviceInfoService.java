/*
 * Collects device information once the service is discovered. It picks characteristics from a
 * fixed list of short UUIDs, eight in detail mode and four otherwise, keeping the service's order.
 * It stores the device name in slot 1 of the info's vendor strings and starts reading the first
 * picked characteristic. nextCharacteristic returns the entry after a given one, for stepping
 * through the picked list. Reset and each new discovery clear the collected strings, the vendor id
 * and the list.
 */
package app.ble.profile;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import ble.BleUuids;
import ble.DeviceInfo;
import sdk.App;

// BLE device information service
public final class DeviceInfoService extends GattServiceProfile
{
    public static final UUID serviceUuid = BleUuids.fromShort32(0x180A);

    public final DeviceInfo info;
    /**
     * Raw list of the picked characteristics, in the order the service lists them.
     */
    public final ArrayList matched;
    /**
     * Copied once at construction, so later config changes do not affect this instance.
     */
    public boolean detailMode;

    public DeviceInfoService()
    {
        super(serviceUuid);

        info = new DeviceInfo();
        matched = new ArrayList<BluetoothGattCharacteristic>();

        detailMode = App.config.detailMode;
    }

    @Override
    public final void reset()
    {
        super.reset();
        // reset to default state
        Arrays.fill(info.vendorStrings, null);
        info.vendorId = null;

        matched.clear();
    }

    @Override
    public final void onDiscovered(BluetoothGattService service)
    {
        this.service = service;

        App.logger.debug("BleDeviceInfoService", "[DIS] onDiscovered, autoConfig=%b, detailMode=%b",
                autoConfigEnabled, detailMode);
        if (!autoConfigEnabled) return;

        final List<BluetoothGattCharacteristic> charsList = (null != service) ? service.getCharacteristics() : null;
        // With no service or no characteristic list, it returns before the reset, so earlier info
        // stays in place.
        if (null == charsList) return;

        // reset to default state
        Arrays.fill(info.vendorStrings, null);
        info.vendorId = null;

        matched.clear();
        if (detailMode)
        {
            for (BluetoothGattCharacteristic chars : charsList) {
                // Characteristics whose short UUID is not listed are skipped.
                switch (BleUuids.toShortUuid(chars.getUuid())) {
                case 0x2A23: case 0x2A24: case 0x2A25: case 0x2A26:
                case 0x2A27: case 0x2A28: case 0x2A29: case 0x2A50:
                    matched.add(chars);
                    break;
                }
            }
        }
        else
        {
            for (BluetoothGattCharacteristic chars : charsList) {
                switch (BleUuids.toShortUuid(chars.getUuid())) {
                case 0x2A25: case 0x2A26:
                case 0x2A27: case 0x2A28:
                    matched.add(chars);
                    break;
                }
            }
        }
        if (!matched.isEmpty()) {
            CharSequence text = profile.session.getName();
            // An empty name is stored as null rather than as "".
            if (TextUtils.isEmpty(text)) text = null;

            // slot 1 holds the device name
            if (1 < info.vendorStrings.length) {
                info.vendorStrings[1] = (String)text;
            }
            // matched is non-empty here, so nextCharacteristic(null) returns its first entry.
            final BluetoothGattCharacteristic first = nextCharacteristic(null);
            if (null != first) {
                // Only the first read starts here, with a kind-8 ProfileTaskCallback.
                readCharacteristic(first, null, false, new ProfileTaskCallback(8, this));
            }
        }
    }

    public final BluetoothGattCharacteristic nextCharacteristic(BluetoothGattCharacteristic chars)
    {
        int index;
        // Example with [a, b, c]: null gives a, a gives b, c gives null, and a characteristic not
        // in the list gives null. With an empty list, null falls to indexOf(null), which returns
        // -1 and so null.
        if (null == chars && 0 != matched.size()) {
            index = 0;
        } else {
            index = matched.indexOf(chars);
            if (-1 == index) {
                return null;
            }
            index++;
            if (index >= matched.size()) {
                return null;
            }
        }
        return (BluetoothGattCharacteristic)matched.get(index);
    }
}
