/*
 * Holds one three-axis sample with a timestamp. Equality and hashing use only the axis values, so
 * samples taken at different times with the same readings compare equal.
 */
package app.dfu;

import java.util.Arrays;
import java.util.Locale;

public final class AxisSample {
    public long timestamp;
    public final int[] axis = new int[3];

    public AxisSample() {
        // Each axis stays -1 until a value is written into it.
        Arrays.fill(axis, -1);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AxisSample)) return false;
        AxisSample sample = (AxisSample) o;
        return Arrays.equals(axis, sample.axis);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(axis);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "{axis=%s, clock=%d, ts=%d}",
                Arrays.toString(axis), 0L, timestamp);
    }
}
