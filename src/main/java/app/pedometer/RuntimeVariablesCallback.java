package app.pedometer;

import java.util.Arrays;

import device.DeviceSyncState;

/**
 * Reply of a register read of the QB parameter sync (a frame: the address byte, then the register's
 * 19 bytes, kept in value). A read that succeeded marks its step done; the result goes on to the
 * next step. The runtime variables (0xFFFFFF, step 2) fill the client's sync state: u8 state,
 * u32 step record count, s32 last record index, u64 device clock (µs since
 * DeviceSyncState.rtcEpochMicros), little-endian.
 */
public class RuntimeVariablesCallback extends QbProtocol.CommandCallback {
    public final QbDevice device;
    public final QbProtocol.CommandCallback next;
    public final int step;
    public byte[] value;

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
            value = Arrays.copyOfRange(data, 1, data.length);
            if (step == 2) {
                DeviceSyncState sync = device.owner.syncContext;
                sync.state = value[0] & 0xFF;
                sync.count = AddressConverter.readInt32(1, value);
                sync.lastIndex = AddressConverter.readInt32(5, value);
                sync.timestamp = AddressConverter.readUInt32(9, value) | (long) AddressConverter.readInt32(13, value) << 32;
            }
            device.owner.syncParams.mask |= step;
        }
        next.onResult(time, data, context, status);
    }
}
