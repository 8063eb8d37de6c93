/*
 * Groups a Bounds and a SatelliteInfo range, each taken by reference from the builder and null
 * when not set.
 */
package app.weather;

public final class ExtraData {
    public final Bounds bounds;
    public final SatelliteInfo countRange;

    public ExtraData(SummaryBuilder builder) {
        this.bounds = builder.bounds;
        this.countRange = builder.countRange;
    }

    public static final class SummaryBuilder {
        public Bounds bounds;
        public SatelliteInfo countRange;
    }
}
