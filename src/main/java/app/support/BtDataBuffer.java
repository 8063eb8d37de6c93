/*
 * Holds either bytes gathered by append or an address paired with a MemoryUsage for toString; the
 * final type field, fixed by whichever constructor ran, says which.
 */
package app.support;

import app.dfu.MemoryUsage;

import java.util.Locale;

// type 0: data is a growable byte buffer holding size bytes; type 1: size is an address, data a MemoryUsage
public final class BtDataBuffer {

    public Object data;
    public int size;
    public final int type;

    public BtDataBuffer(int i) {
        type = 0;
        if (i<0) throw new IllegalArgumentException("Buffer capacity may not be negative");
        this.data = new byte[i];
    }

    public final String toString() {
        switch (type) {
        case 1:
            return String.format(Locale.US, "{btAddrH=%6X_, memUsage=%s}",
                    size, (MemoryUsage) data);
        }
        return super.toString();
    }

    public BtDataBuffer(int i, MemoryUsage usage) {
        type = 1;
        this.size = i;
        this.data = usage;
    }

    // Appends length bytes of s, starting at index 1, growing the buffer when needed
    public final void append(int length, byte[] s) {
        int cap; byte[] tmp;

        // Needs a non-empty s and a length that fits after index 1, so a 5-byte s allows length 0
        // to 4; the cap>=0 test catches 1+length overflowing.
        if (1<=s.length && length>=0 && ((cap=1+length)>=0 && cap<=s.length)) {
            if (length == 0) return;

            cap = size+length;
            // Only works while data is a byte array; growth at least doubles, so 10 bytes held in
            // a 16-byte array plus 10 more gives a 32-byte array.
            if (cap > (tmp=(byte[]) data).length) {
                System.arraycopy(tmp, 0,
                        (data=new byte[Math.max(tmp.length<<1, cap)]), 0, size);
            }
            System.arraycopy(s, 1, (byte[]) data, size, length);
            size = cap;
            return;
        }
        throw new IndexOutOfBoundsException();
    }
}
