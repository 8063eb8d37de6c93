package app.ble;

import app.ble.profile.BleClientProfile;
import app.pedometer.AddressConverter;
import app.support.TimeZoneHelper;
import protocol.CommandEncoder;

/**
 * Sets the clock of a connected device after the phone's date, time or time zone changed
 * (EventReceiver): command 21 on the profile's command characteristic, with the time taken when
 * the write goes out: [0, 0][UTC in µs, u64][local time in s, u32], little-endian.
 */
public final class SyncTimeTask extends WriteCharacteristicTask {
    public SyncTimeTask(BleClientProfile profile) {
        super(profile.currentSession, profile.findCommandCharacteristic(), new byte[18], true, null);
    }

    @Override
    public void execute() {
        byte[] frame = CommandEncoder.encode(21, 0, timePayload(System.currentTimeMillis()));
        System.arraycopy(frame, 0, value, 0, value.length);
        super.execute();
    }

    public static byte[] timePayload(long utcMillis) {
        byte[] payload = new byte[14];
        AddressConverter.write(utcMillis * 1000L, 8, payload, 2);
        AddressConverter.write(TimeZoneHelper.toLocalTime(utcMillis) / 1000L, 4, payload, 10);
        return payload;
    }
}
