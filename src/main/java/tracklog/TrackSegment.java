/*
 * A stretch of device flash: read into data from address on, in 128-byte records, and handed on
 * in slices; or written to flash (address, data, size). A segment whose data is null was passed
 * as blank without reading.
 */
package tracklog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class TrackSegment {

    public final int address;
    // bytes to read
    public final int total;
    // record number of the first byte
    public final int index;
    public byte[] data;
    // bytes received so far
    public int cursor;
    // bytes already handed on in slices
    public int flushed;
    // records handed on so far
    public int sliceIndex;
    // bytes of a slice or of a written segment
    public int size;
    // records this segment still stands for
    public int recordCount;
    public int blockType;

    public TrackSegment(int address, int total, int index) {
        this.address = address;
        this.total = total;
        this.index = index;
        this.data = new byte[total];
        this.recordCount = total / 128;
    }

    public TrackSegment(int address, byte[] data, int index) {
        this(address, 0, index);
        this.data = data;
        this.cursor = data.length;
        this.flushed = data.length;
        this.size = data.length;
        this.recordCount = data.length / 128;
    }

    public final boolean isBlank() {
        return data == null;
    }

    public final boolean isEmpty() {
        return data == null || size == 0;
    }

    // Appends len bytes of bytes from off on; what does not fit into the segment is dropped.
    public final void write(int off, int len, byte[] bytes) {
        len = Math.min(len, data.length - cursor);
        if (len <= 0) return;
        System.arraycopy(bytes, off, data, cursor, len);
        cursor += len;
    }

    /**
     * Hands on the received bytes not yet handed on as one slice of whole records of recordSize
     * bytes (with partial set, a trailing part record too); an empty list when there is none.
     */
    public final List<TrackSegment> split(int recordSize, boolean partial) {
        int len = cursor - flushed;
        if (!partial) len -= len % recordSize;
        List<TrackSegment> slices = new ArrayList<>();
        if (len <= 0) return slices;
        byte[] part = Arrays.copyOfRange(data, flushed, flushed + len);
        slices.add(new TrackSegment(address + flushed, part, index + flushed / recordSize));
        flushed += len;
        sliceIndex = flushed / recordSize;
        recordCount = Math.max(recordCount - len / recordSize, 0);
        return slices;
    }

    @Override
    public final String toString() {
        return String.format(Locale.US, "{addr=0x%x, index=%d, total=%d, cursor=%d, flushed=%d, size=%d}",
                address, index, total, cursor, flushed, size);
    }
}
