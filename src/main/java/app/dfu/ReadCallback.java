/*
 * Handles a finished characteristic read for a GtAccess read request. It checks that the reply
 * echoes the requested address and re-issues the read through the owner when it does not. It then
 * copies the payload into the request's buffer, works out the next address, and passes the task to
 * the next callback, unless a retry was started.
 */
package app.dfu;

import java.util.UUID;

import app.ble.BleTask;
import app.ble.TaskCallback;
import app.ble.TaskState;
import app.support.BtDataBuffer;
import app.pedometer.AddressConverter;
import sdk.App;

public final class ReadCallback implements TaskCallback {
    public final GtAccess owner;
    public final TaskCallback next;

    public ReadCallback(GtAccess access, TaskCallback taskCallback) {
        this.owner = access;
        this.next = taskCallback;
    }

    @Override
    public final void onComplete(BleTask abstractTask) {
        TaskState state = abstractTask.state;
        if (state.isDone()) {
            int status = abstractTask.status;
            byte[] data = abstractTask.characteristic.getValue();
            GtAccess.ReadRequest readRequest = (GtAccess.ReadRequest) abstractTask.getData(GtAccess.ReadRequest.class);
            if (state == TaskState.SUCCEEDED && readRequest != null) {
                int cmd = readRequest.command;
                boolean success = true;
                // A reply is rejected when it is empty or when its first byte differs from the low
                // 8 bits of the address; for example, address 0x1234 needs 0x34. A request marked
                // done skips the address check.
                if (data == null || data.length == 0 || (((data[0] & 0xFF) != (readRequest.address & 0xFF)) && !readRequest.done)) {
                    success = false;
                }
                if (!success) {
                    UUID serviceUuid = GtClientService.SERVICE_UUID;
                    App.logger.error("GtAccess", "[GTR] Bad response or ACK seq! address=0x%x (%d), data=%s", readRequest.address, readRequest.retries, AddressConverter.bytesToHex(data, ","));
                    // retries is compared before it is incremented, so at most three re-reads
                    // happen, and only for the command equal to owner.addressBase.
                    if (readRequest.retries++ < 3 && cmd == owner.addressBase) {
                        owner.startRead(readRequest, next);
                        return;
                    }
                    status = 1010;
                    abstractTask.status = 1010;
                } else {
                    readRequest.retries = 0;
                }
                if (status == 0) {
                    BtDataBuffer sink = readRequest.buffer;
                    if (sink != null) {
                        byte[] data2 = data;
                        if (data2.length > 0) {
                            // The first byte is the address echo, so the payload is one byte
                            // shorter than the reply. Example: a 20-byte reply with handle 16 and
                            // totalLength 10 appends 10 and leaves totalLength 0; a negative
                            // totalLength sets no limit.
                            int length = data2.length - 1;
                            int handle = readRequest.handle;
                            if (handle > 0 && length > handle) {
                                length = handle;
                            }
                            int remaining = readRequest.totalLength;
                            boolean has = remaining >= 0;
                            if (has) {
                                length = Math.min(remaining, length);
                            }
                            sink.append(length, data2);
                            if (has) {
                                readRequest.totalLength -= length;
                            }
                        }
                    }
                }
                int length2 = (data != null ? data.length : 0) - 1;
                // Only reads of owner.addressBase inside dataRegion advance, by the payload length
                // but at least 19. A 10-byte reply advances 19, a 30-byte one 29, and a null reply
                // gives -1, hence 19.
                int incr = cmd == owner.addressBase && owner.dataRegion.contains(readRequest.address) ? Math.max(length2, 19) : 0;
                readRequest.nextAddress = readRequest.address + incr;
            }
            // Failed done tasks are forwarded here too; tasks not yet done reach no one.
            TaskCallback cb = next;
            if (cb != null) {
                cb.onComplete(abstractTask);
            }
        }
    }
}
