package app.pedometer;

import java.util.Arrays;

/**
 * One heart-rate and 3-axis accelerometer notification (PedometerRole): sequence number (0..63),
 * heart rate (-1 none), sample interval in ms, three x/y/z samples; pseudo marks a sample filled
 * in for a lost notification.
 */
public final class HrAccMeasure {
    public long timestamp;
    public int seq;
    public int hr;
    public int interval;
    public final Vectors[] gvalues = new Vectors[3];
    public boolean pseudo;

    public HrAccMeasure(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HrAccMeasure && seq == ((HrAccMeasure) o).seq && hr == ((HrAccMeasure) o).hr
                && Arrays.equals(gvalues, ((HrAccMeasure) o).gvalues);
    }

    @Override
    public int hashCode() {
        return seq * 31 + Arrays.hashCode(gvalues);
    }

    @Override
    public String toString() {
        return "HrAccMeasure {seq=" + seq + ", hr=" + hr + ", interval=" + interval + ", g=" + Arrays.toString(gvalues)
                + (pseudo ? ", pseudo" : "") + "}";
    }

    public static final class Vectors {
        public final int index;
        public final int[] vectors;

        public Vectors(int index, int x, int y, int z) {
            this.index = index;
            this.vectors = new int[] {x, y, z};
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Vectors && Arrays.equals(vectors, ((Vectors) o).vectors);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(vectors);
        }

        @Override
        public String toString() {
            return Arrays.toString(vectors);
        }
    }
}
