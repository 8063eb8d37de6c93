/*
 * Handles each accelerometer poll result. On success with at least 7 bytes, it stores three signed
 * 16-bit axis values from offsets 1, 3 and 5 in the shared registry config, stamped with the
 * result timestamp, and emits an AxisSample event tagged 0xFA. It then always reschedules the
 * role's poll task, so polling continues after failures too.
 */
package app.pedometer;

import device.DeviceSyncState;

public final class PollingCallback extends QbProtocol.CommandCallback {
    public final AccelerometerRole owner;

    public PollingCallback(AccelerometerRole owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(long timestamp, byte[] data, Object arg, int status) {
        AccelerometerRole role = owner;
        if (status == 0) {
            QbClientService proxy = (QbClientService) role.owner;
            DeviceSyncState snapshot = proxy.deviceRegistry;
            boolean copied;
            // Shorter or null data, like a failed status, produces no event.
            if (data != null && data.length >= 7) {
                short x = (short) AddressConverter.readInt16(1, data);
                short y = (short) AddressConverter.readInt16(3, data);
                short z = (short) AddressConverter.readInt16(5, data);
                AxisSample config = snapshot.config;
                config.offset = 0L;
                config.timestamp = timestamp;
                int[] values = config.values;
                values[0] = x;
                values[1] = y;
                values[2] = z;
                copied = true;
            } else {
                copied = false;
            }
            if (copied) {
                AxisSample sample = new AxisSample(proxy.deviceRegistry.config);
                role.owner.channel.notifyEvent(sample, 0xFA, 0, status);
            }
        }
        // Removing before posting keeps at most one poll task queued. The delay is 0 for sensor
        // type 0, 10 for type 1 and 100 for any other type.
        role.handler.removeCallbacks(role.pollTask);
        int delay = ((role.sensorType == 0) ? 0
                : ((role.sensorType == 1) ? 10 : 100));
        role.handler.postDelayed(role.pollTask, delay);
    }
}
