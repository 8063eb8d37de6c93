/*
 * Concrete range that adds nothing to SpeedInfo; its builder only inherits lower and upper.
 */
package app.weather;

/** A value range with top and bottom values. */
public final class Bounds extends SpeedInfo {

    public Bounds(BoundsBuilder builder) {
        super(builder);
    }

    public static final class BoundsBuilder extends RangeBuilder {
    }
}
