/*
 * Stand-in for a GPS tracker (GT120B, GT600B, G2S or G6S; a host these machines lack): advertises
 * as the model, offers the tracker service 00002aff-0072-... with characteristic 0x2AFF and the
 * Battery service, and answers the app's commands from its flash image (2 MiB for the GT120B,
 * 8 MiB for the others), see StandInDevice. The restart command (22 with option bit 0x800000)
 * restarts it as a tracker does: the link drops, and the tracker, connected again, runs the image
 * the app put in its update area (the last 256 KiB: header 0x20170827, CRC-16/CCITT-FALSE of the
 * body, body length; then the body) if the header checks out. Such a body starts with the version
 * the tracker then reports (major, minor, u32 build: bytes 4 to 9 of the device-info register).
 *
 *   StandInTracker t = StandInTracker.install(context, "GT600B", "00:18:8C:72:00:01");
 *   t.memory.write(4096, block); t.memory.setRegister(0xFFFFFF, 1); t.battery = 80;
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public final class StandInTracker extends StandInDevice {
    /** The service the app's tracker profile discovers (ble.BleUuids.SERVICE_UUID_F). */
    public static final UUID SERVICE_UUID = UUID.fromString("00002aff-0072-1000-8000-00805f9b34fb");

    private StandInTracker(Context context, String model, String address) {
        super(context, model, address, SERVICE_UUID, "GT120B".equals(model) ? 2 * 1024 * 1024 : 8 * 1024 * 1024);
    }

    /** model: GT120B, GT600B, G2S or G6S (the advertised name). */
    public static StandInTracker install(Context context, String model, String address) {
        return new StandInTracker(context, model, address);
    }

    @Override
    protected boolean onCommand(int cmd, int option, byte[] payload) {
        if (cmd == 22 && (option & 0x800000) != 0) {
            new Handler(Looper.getMainLooper()).postDelayed(this::restart, 500);
        }
        return super.onCommand(cmd, option, payload);
    }

    private void restart() {
        int area = memory.flash.length - 256 * 1024;
        int length = getInt(memory.read(area + 8, 4), 0);
        if (getInt(memory.read(area, 4), 0) == 0x20170827 && length >= 6 && length <= 256 * 1024 - 16
                && crc16(memory.read(area + 16, length)) == getInt(memory.read(area + 4, 4), 0)) {
            byte[] info = java.util.Arrays.copyOf(memory.register(0xFFFFF7), 19);
            System.arraycopy(memory.read(area + 16, 6), 0, info, 4, 6);
            memory.setRegister(0xFFFFF7, info);
        }
        shadowOf(gatt).notifyDisconnection(address);
    }

    static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1 ^ 0x1021) & 0xFFFF : crc << 1 & 0xFFFF;
            }
        }
        return crc;
    }
}
