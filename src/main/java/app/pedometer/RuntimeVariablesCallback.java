package app.pedometer;

import device.DeviceSyncState;

/**
 * Reply of a register read of the QB parameter sync (a frame: the address byte, then 19 bytes).
 * The runtime variables (0xFFFFFF, step 2) fill the client's sync state: u8 state, u32 step
 * record count, s32 last record index, u64 device clock (µs since DeviceSyncState.rtcEpochMicros),
 * little-endian. A read that succeeded marks its step done; the result goes on to the next step.
 */
public class RuntimeVariablesCallback extends QbProtocol.CommandCallback {
    public final QbDevice device;
    public final QbProtocol.CommandCallback next;
    public final int step;

    public RuntimeVariablesCallback(QbDevice device, QbProtocol.CommandCallback next) {
        this(device, next, 2);
    }

    RuntimeVariablesCallback(QbDevice device, QbProtocol.CommandCallback next, int step) {
        this.device = device;
        this.next = next;
        this.step = step;
    }

    @Override
    public final void onResult(long time, byte[] data, Object context, int status) {
        if (status == 0) {
            decode(data);
            device.owner.syncParams.mask |= step;
        }
        next.onResult(time, data, context, status);
    }

    void decode(byte[] frame) {
        DeviceSyncState sync = device.owner.syncContext;
        sync.state = frame[1] & 0xFF;
        sync.count = AddressConverter.readInt32(2, frame);
        sync.lastIndex = AddressConverter.readInt32(6, frame);
        sync.timestamp = AddressConverter.readUInt32(10, frame) | (long) AddressConverter.readInt32(14, frame) << 32;
    }
}
