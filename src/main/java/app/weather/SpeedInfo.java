/*
 * Copies lower and upper from a builder; either may be null, and nothing checks that lower <=
 * upper.
 */
package app.weather;

/** Top and bottom bounds of the range. */
public abstract class SpeedInfo {
    public final Double lower;
    public final Double upper;

    public SpeedInfo(RangeBuilder builder) {
        this.lower = builder.lower;
        this.upper = builder.upper;
    }

    public abstract static class RangeBuilder {
        public Double lower;
        public Double upper;
    }
}
