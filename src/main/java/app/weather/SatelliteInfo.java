/*
 * Adds integer minCount and maxCount to the inherited lower/upper range; super copies the bounds
 * first, and any of the four may stay null.
 */
package app.weather;

public final class SatelliteInfo extends SpeedInfo {
    public final Integer minCount;
    public final Integer maxCount;

    public SatelliteInfo(CountRangeBuilder builder) {
        super(builder);
        this.minCount = builder.minCount;
        this.maxCount = builder.maxCount;
    }

    public static final class CountRangeBuilder extends RangeBuilder {
        public Integer minCount;
        public Integer maxCount;
    }
}
