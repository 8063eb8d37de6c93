/*
 * Programs data into tracker flash from address on. GtAccess.programFlashMemory starts the erase
 * of the first 4 KiB block with this as its result callback: each erased block is dropped from
 * blocks and the next one erased (command 2); when all are erased the data is written in chunks
 * through FlashEraseCallback's write chain (command 1), each chunk reporting its bytes to the
 * listener. The first failure, or the end, goes to callback. A chunk is the largest power of two
 * up to 128 bytes that fits one write after the 4-byte command header at the current ATT payload
 * size (cache.priority).
 */
package program;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ble.profile.ResultCallback;
import app.dfu.DfuCallback;
import app.dfu.GtAccess;
import app.support.ProgressListener;
import app.support.ProgressState;
import app.zaldeza.FlashEraseCallback;
import sdk.App;
import tracklog.TrackSegment;

public final class FlashProgramCallback implements ResultCallback {
    public final GtAccess device;
    public final ResultCallback callback;
    public final List<Integer> blocks;
    public final int address;
    public final byte[] data;
    public final ProgressListener listener;

    public FlashProgramCallback(GtAccess device, ResultCallback callback, ArrayList<Integer> blocks, int address, byte[] data, DfuCallback listener) {
        this.device = device;
        this.callback = callback;
        this.blocks = blocks;
        this.address = address;
        this.data = data;
        this.listener = listener;
    }

    @Override
    public void onResult(long value, byte[] response, Object result, int status) {
        if (status != 0) {
            App.logger.warn("GtAccess", "[GTR] onProgramFlashMemory, erase block=0x%x, status=%d", blocks.get(0), status);
            ResultCallback.callWith(callback, value, response, null, status);
            return;
        }
        blocks.remove(0);
        if (!blocks.isEmpty()) {
            device.eraseFlashBlock(blocks.get(0), this);
            return;
        }
        int chunk = Math.min(128, Integer.highestOneBit(Math.max(device.session.cache.priority - 4, 16)));
        List<TrackSegment> parts = new ArrayList<>();
        for (int off = 0; off < data.length; off += chunk) {
            parts.add(new TrackSegment(address + off, Arrays.copyOfRange(data, off, Math.min(off + chunk, data.length)), off / chunk));
        }
        TrackSegment first = parts.get(0);
        FlashEraseCallback writer = new FlashEraseCallback(device, callback, parts, listener, new ProgressState(data.length));
        device.writeFlashPart(first.address, writer, first.data);
    }
}
