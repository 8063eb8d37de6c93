/*
 * Shared constants and callback types for the pedometer protocol: the service UUID built from a
 * 16-bit id, and the result interfaces used by command writes and by the parameter sync.
 */
package app.pedometer;

import app.ble.profile.ResultCallback;
import ble.BleUuids;

import java.util.UUID;

public interface QbProtocol {
    byte[] ENABLE_NOTIFY_VALUE = new byte[]{0, -128};

    UUID QB_SERVICE_UUID = BleUuids.fromShort32(0x2AFF);

    abstract class CommandCallback implements ResultCallback {
        @Override
        public abstract void onResult(long time, byte[] data, Object context, int status);
    }

    interface Callback {
        void onResult(int param, int status);
    }
}
