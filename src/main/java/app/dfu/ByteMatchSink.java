/*
 * Wraps a read callback so that the Object argument it passes on is a Boolean. The Boolean is true
 * only when the status is 0 and the returned bytes equal the expected bytes; clock, value and
 * status are forwarded unchanged.
 */
package app.dfu;

import app.ble.profile.ResultCallback;

import java.util.Arrays;

public final class ByteMatchSink implements ResultCallback {
    public ByteMatchSink(int type, ResultCallback decorated, byte[] remoteValue) {
        task = type;
        checkValue = remoteValue;
        delegate = decorated;
    }

    public final byte[] checkValue;
    public final ResultCallback delegate;

    public final int task;

    @Override
    public final void onResult(long clock, byte[] value, Object arg, int status) {
        switch (task) {
            case 0: {
                // Arrays.equals is false when only one array is null, and true when both are null.
                final boolean success = status == 0 && Arrays.equals(value, checkValue);
                delegate.onResult(clock, value, success, status);
                return;
            }

            default: {
                final boolean success = status == 0 && Arrays.equals(value, checkValue);
                delegate.onResult(clock, value, success, status);
            }
        }
    }
}
