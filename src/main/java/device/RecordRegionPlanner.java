package device;

import app.support.FlashRegion;
import ble.BleDevice;

/**
 * The QB device's address space as reads step through it (AckResponseCallback): the record
 * flash lies below the register window 0xFFFFEA..0xFFFFFF; updateDevice keeps the connected
 * device of a known model.
 */
public final class RecordRegionPlanner {
    public final FlashRegion map = new FlashRegion(0, 0xFFFFEA);
    public BleDevice device;

    public void updateDevice(BleDevice device) {
        this.device = device;
    }
}
