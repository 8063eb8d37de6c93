/*
 * Stand-in for a GPS tracker (GT120B, GT600B, G2S or G6S; a host these machines lack): advertises
 * as the model, offers the tracker service 00002aff-0072-... with characteristic 0x2AFF and the
 * Battery service, and answers the app's commands from its flash image (2 MiB for the GT120B,
 * 8 MiB for the others), see StandInDevice.
 *
 *   StandInTracker t = StandInTracker.install(context, "GT600B", "00:18:8C:72:00:01");
 *   t.memory.write(4096, block); t.memory.setRegister(0xFFFFFF, 1); t.battery = 80;
 */
package standin;

import android.content.Context;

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
}
