/*
 * Holds a service profile and listener for a control point characteristic, and parses its response
 * packets. Response.parse checks a three-byte header of response op code, request code and
 * response code. For response code 1 to request 4, it turns the remaining bytes into
 * SensorLocation values. Speed and cadence devices get a shifted mapping.
 */
package app.ble.profile;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import ble.BleUuids;
import ble.DeviceModel;
import sensor.ConnectionCallback;
import sensor.SensorLocation;

public final class ControlPoint
{
    public static final UUID controlPointUuid = BleUuids.fromShort32(0x2A55);
    public final GattServiceProfile profile;
    /**
     * The constructor assigns a ConnectionCallback here, which compiles only because that type is
     * assignable to Listener.
     */
    public final Listener listener;

    public interface Listener
    {
    }

    public static final class Response
    {
        public static Response parse(final byte[] data, DeviceModel model)
        {
            // Null or fewer than three bytes throws a RuntimeException, so callers must handle it.
            if (null == data || data.length < 3) {
                throw new RuntimeException("Bad length");
            }

            // Masking reads each byte unsigned, so 0x90 gives 144 rather than -112.
            final int responseOp = 0xFF & data[0];
            final int request = 0xFF & data[1];
            final int responseCode = 0xFF & data[2];
            boolean speedCadence = false;

            // Any op code other than 0x10 is rejected with a RuntimeException, even when the
            // length is fine.
            if (responseOp != 0x10) throw new RuntimeException("Not response OP code");

            Object rspData = null;
            // Any other response code or request leaves rspData null.
            if (responseCode == 1) {
                final int dataLen = data.length - 3;

                if (request == 4) {
                    rspData = new SensorLocation[dataLen];
                    int pos = 3;

                    if (DeviceModel.CSC == model) {
                        speedCadence = true;
                    }
                    for (int i = 0; i < dataLen; ++i) {
                        int v = 255 & data[pos++];
                        // speed/cadence sensors report these locations shifted by 16
                        if (speedCadence && v >= 16 && v <= 21) {
                            v = v - 16 + 10;
                        }
                        final SensorLocation[] allVal = SensorLocation.values();
                        ((SensorLocation[])rspData)[i] = (v < 0 || v >= allVal.length) ? SensorLocation.RESERVED : allVal[v];
                    }
                }
            }
            return new Response(request, responseCode, rspData);
        }

        public final int requestCode;
        public final int responseCode;
        public final Object data;

        public Response(int requestCode, int responseCode, Object data)
        {
            this.requestCode = requestCode;
            this.responseCode = responseCode;
            this.data = data;
        }

        @Override
        public final String toString()
        {
            final Object o = this.data;
            boolean array = null != o && o.getClass().isArray();
            // Only the SensorLocation array is ever stored as data, so the Object[] cast holds,
            // and the elements are printed one by one.
            final Object response = array ? Arrays.toString((Object[])o) : o;
            return String.format(Locale.US, "{reqCode=%d, rspCode=%d, rspData=%s}",
                    this.requestCode, this.responseCode, response);
        }
    }

    public ControlPoint(GattServiceProfile serviceProfile, ConnectionCallback l)
    {
        super();
        this.profile = serviceProfile;
        this.listener = l;
    }
}
