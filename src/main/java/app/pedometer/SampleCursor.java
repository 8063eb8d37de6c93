package app.pedometer;

import app.support.BtDataBuffer;

/**
 * One QB memory read (QbDevice.writeReadingAddress / readDataNext): address is the frame being
 * read, next where the following frame starts (AckResponseCallback moves it on), remaining the
 * bytes still wanted (-1 no limit); each frame's data goes to callback.
 */
public final class SampleCursor {
    public final QbDevice owner;
    /** 0: a memory read set up by command 0; 0x18: a stream read (replies start with 0xFA). */
    public final int type;
    public int address;
    public int next;
    public int remaining = -1;
    public DataCallback callback;
    public BtDataBuffer tracker;

    public SampleCursor(QbDevice owner, int address) {
        this.owner = owner;
        this.type = 0;
        this.address = address;
        this.next = address;
    }

    public interface DataCallback {
        void onData(int length, byte[] frame);
    }
}
