/*
 * Stand-in for the memory of a tracker or GW1 (hosts these machines lack), as the app's commands
 * on characteristic 0x2AFF see it: a flash array (erased bytes read 0xFF) that reads, programs and
 * erases address by address, and the registers above it (0xFFFFF7 device info, 0xFFFFFE lock
 * state, 0xFFFFFF record count, ...) that a read returns whole. A caller fills both.
 */
package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class FlashImage {
    /** Erase unit of the flash. */
    public static final int BLOCK = 4096;

    public final byte[] flash;
    public final Map<Integer, byte[]> registers = new HashMap<>();

    public FlashImage(int size) {
        flash = new byte[size];
        Arrays.fill(flash, (byte) 0xFF);
    }

    public boolean isFlash(int address) {
        return address >= 0 && address < flash.length;
    }

    /** Programs data at address (what the app's command 1 does); bytes past the end are dropped. */
    public void write(int address, byte[] data) {
        int length = Math.min(data.length, flash.length - address);
        System.arraycopy(data, 0, flash, address, length);
    }

    /** Bytes at address; past the end of the flash they read 0xFF. */
    public byte[] read(int address, int length) {
        byte[] data = new byte[length];
        Arrays.fill(data, (byte) 0xFF);
        if (isFlash(address)) {
            System.arraycopy(flash, address, data, 0, Math.min(length, flash.length - address));
        }
        return data;
    }

    /** Erases the 4 KiB block that holds address (command 2). */
    public void erase(int address) {
        int start = address & ~(BLOCK - 1);
        if (isFlash(start)) {
            Arrays.fill(flash, start, Math.min(start + BLOCK, flash.length), (byte) 0xFF);
        }
    }

    public void setRegister(int address, byte[] value) {
        registers.put(address, value.clone());
    }

    /** A register holding a little-endian 32-bit value. */
    public void setRegister(int address, int value) {
        byte[] bytes = new byte[4];
        StandInDevice.put(bytes, 0, value, 4);
        setRegister(address, bytes);
    }

    /** A register the caller did not fill reads as zeros. */
    public byte[] register(int address) {
        byte[] value = registers.get(address);
        return value != null ? value : new byte[0];
    }
}
