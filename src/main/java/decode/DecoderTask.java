/*
 * Decodes the tracker's 19-byte device-info register (address 0xFFFFF7) into the DeviceRecord of
 * the connected device and makes it the current device of the session (GtClientService.device)
 * and of the device cache (read by the firmware check). The model comes from the BLE device,
 * the id is the model code and the MAC ("%04d-%012X"). Register layout, little-endian:
 * 0 u32 serial number (written as 12 decimal digits), 4 u8 firmware major, 5 u8 firmware minor,
 * 6 u32 firmware build (version "major.minor.build"), 10 u8 hardware major, 11 u8 hardware minor
 * (version "major.minor"); bytes 12..18 are not used.
 */
package decode;

import java.util.Locale;

import app.database.DeviceRecord;
import app.dfu.GtAccess;
import app.pedometer.AddressConverter;
import app.support.FlashRegion;
import ble.BleDevice;

import com.pelvador.qbsdk.blekit.profile.client.zaldeza.GtModel;

public final class DecoderTask implements GtAccess.Decoder<DeviceRecord> {
    // 3: the device-info register, the only kind the tracker reads
    public final int kind;
    public final GtAccess access;
    public final BleDevice device;

    public DecoderTask(int kind, GtAccess access, BleDevice device) {
        this.kind = kind;
        this.access = access;
        this.device = device;
    }

    @Override
    public DeviceRecord decode(byte[] data) {
        GtModel model = GtModel.fromMaDeviceType(device.type);
        DeviceRecord record = new DeviceRecord(model);
        record.deviceId = String.format(Locale.US, "%04d-%012X", model.code, AddressConverter.macToLong(device.getAddress()));
        record.serial = String.format(Locale.US, "%012d", AddressConverter.readUInt32(0, data));
        record.fwVersion = String.format(Locale.US, "%d.%d.%d", data[4] & 0xFF, data[5] & 0xFF, AddressConverter.readUInt32(6, data));
        record.hwVersion = String.format(Locale.US, "%d.%d", data[10] & 0xFF, data[11] & 0xFF);
        // capacity of the track area in bytes, as the memory usage counts it
        FlashRegion track = access.thirdRegion;
        record.capacity = track != null ? track.length : 0;
        access.session.device = record;
        device.getDeviceCache().extra = record;
        return record;
    }
}
