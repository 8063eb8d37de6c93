package device;

import app.dfu.AxisSample;

/**
 * What the QB client learns of the device while it syncs (QbClientService.syncContext): the
 * runtime variables (state, step record count, last record index, device clock), the last
 * accelerometer sample (config) and a pending deadline (-1 none), reset on each connect.
 */
public final class DeviceSyncState {
    /** The device clock counts microseconds from 2013-01-01T00:00:00Z (the day index's day 0). */
    public static final long rtcEpochMicros = 1356998400000000L;

    public int state;
    /** Device clock in microseconds since rtcEpochMicros, as read from the runtime variables. */
    public long timestamp;
    public AxisSample config;
    public int lastIndex = -1;
    public long deadline = -1L;
    public int count;
}
