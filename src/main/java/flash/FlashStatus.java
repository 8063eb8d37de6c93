package flash;

import app.dfu.MemoryUsage;

/**
 * The storage part of a device's advert (service data 0x09F8): a 24-bit code and, for a GW1, the
 * use of its log memory.
 */
public final class FlashStatus {
    public final int value;
    public final MemoryUsage usage;

    public FlashStatus(int value, MemoryUsage usage) {
        this.value = value;
        this.usage = usage;
    }

    @Override
    public final String toString() {
        return "{value=0x" + Integer.toHexString(value) + ", usage=" + usage + "}";
    }
}
