package app.pedometer;

import java.util.Arrays;

/**
 * One PPG (optical pulse) notification (PedometerRole): flags, the last heart rate, and per
 * channel 20 samples one second apart.
 */
public final class PpgMeasure {
    public final long timestamp;
    public int flags;
    public int hr;
    public final ChannelValue[][] channels = new ChannelValue[1][];

    public PpgMeasure(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "PpgMeasure {flags=0x" + Integer.toHexString(flags) + ", hr=" + hr + ", values=" + Arrays.toString(channels[0]) + "}";
    }

    public static final class ChannelValue {
        public final int index;
        public final float value;

        public ChannelValue(int index, float value) {
            this.index = index;
            this.value = value;
        }

        @Override
        public String toString() {
            return index + ":" + value;
        }
    }
}
