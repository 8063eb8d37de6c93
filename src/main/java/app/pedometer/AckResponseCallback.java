/*
 * Checks the response frame read back after a sample-cursor read and decides whether it is good,
 * an inverted ACK, or a bad sequence. It retries the read on a mismatch, forwards payload bytes to
 * the cursor's callback, and computes the next address to read. The completion is then passed to
 * the chained callback. Retries are counted in the shared QbDevice syncState counter, which a
 * matching response resets to zero.
 */
package app.pedometer;

import app.ble.BleTask;
import app.ble.TaskCallback;
import app.ble.TaskState;
import app.support.FlashRegion;
import sdk.App;

public final class AckResponseCallback implements TaskCallback {
    public final QbDevice owner;
    public final TaskCallback next;

    public AckResponseCallback(QbDevice d, TaskCallback callback) {
        owner = d;
        next = callback;
    }

    @Override
    public void onComplete(BleTask task) {
        TaskState state = task.state;
        if (state.isDone()) {
            int status = task.status;
            byte[] data = task.characteristic.getValue();
            // A null cursor or a non-SUCCEEDED state skips validation, forwarding and address
            // advance, but the chained callback still runs.
            SampleCursor cmd = (SampleCursor) task.getData(SampleCursor.class); // pending RSP task for reading
            if (state == TaskState.SUCCEEDED && cmd != null) {
                // Default step to the next address; address ranges and the cursor type below may
                // change it, and a step of 0 leaves cmd.next untouched.
                int advance = 1;
                int type = cmd.type;
                boolean badAck = false;
                if (data != null && data.length > 0) {
                    // a response frame starts with the address byte, or 0xFA for type 0x18
                    boolean matched = data.length >= 20
                            && ((data[0] & 0xFF) == (type == 0x18 ? 0xFA : cmd.address & 0xFF));
                    // reading ACK inverted flag, when its inverted address matches with current
                    badAck = !matched && ((data[0] ^ 0xFF) & 0xFF) == (cmd.address & 0xFF);
                }
                // An inverted ACK fails with 0x89 at once and never retries; for address 0x12, a
                // first byte of 0xED is such an ACK.
                if (badAck) {
                    status = 0x89;
                } else {
                    // Recomputed here because the earlier match lives only inside the data-length
                    // block; a frame shorter than 20 bytes never matches.
                    boolean matched = (data != null && data.length >= 20)
                            && ((data[0] & 0xFF) == (type == 0x18 ? 0xFA : cmd.address & 0xFF));
                    if (matched) {
                        owner.syncState = 0; // reset retry counter
                    } else {
                        App.logger.warn("t0", "[QB] Bad response or ACK seq! address=0x%x (%d), data=%s",
                                cmd.address, owner.syncState, AddressConverter.bytesToHex(data, ","));
                        // retry immediately for getting back RSP
                        if (owner.syncState++ < 3 && type == 0) {
                            owner.writeReadingAddress(cmd, next);
                            // Returning here skips the chained callback; the re-issued read
                            // carries that callback instead.
                            return;
                        }
                        task.status = status = 0x3F2;
                    }
                }
                // One byte is held back from the forwarded count. For example, with remaining = 5
                // and a 20-byte frame, min(5, 19) = 5 bytes are forwarded and remaining drops to
                // 0. With remaining = -1 there is no limit and 19 bytes are forwarded.
                if (status == 0 && cmd.callback != null && data.length > 0) {
                    int dataLen = data.length - 1;
                    // limit forwarded bytes to the remaining count, if one is set
                    boolean hasForwardLimit = cmd.remaining >= 0;
                    if (hasForwardLimit) dataLen = Math.min(cmd.remaining, dataLen);
                    cmd.callback.onData(dataLen, data);
                    if (hasForwardLimit) cmd.remaining -= dataLen;
                }
                // For type 0, an address in the device registry steps by 19. Addresses 16777200 to
                // 16777206 and 16777194 keep the step of 1. 16777195 steps back by 1, and any
                // other address gets 0, so next is not set. Type 0x18 steps by 4096, and every
                // other type gets 0.
                if (type == 0) {
                    int address = cmd.address;
                    if (cmd.owner.owner.deviceRegistry.map.contains(address)) {
                        advance = 19;
                    } else if (!(address >= 16777200 && address < 16777207)) {
                        if (address >= 16777194 && address < 16777196) {
                            if (address == 16777195) {
                                advance = -1;
                            }
                        } else {
                            advance = 0;
                        }
                    }
                } else if (type == 0x18) {
                    advance = 4096;
                } else {
                    advance = 0;
                }
                if (advance != 0) {
                    cmd.next = cmd.address + advance;
                }
            }
            // Runs for every done task, whether or not validation ran.
            if (next != null) {
                next.onComplete(task);
            }
        }
    }
}
