/*
 * Holds an unmodifiable copy of the builder's readings list; the elements are shared but the list
 * is not, and a null list throws NullPointerException.
 */
package app.weather;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GpxTrackSegment {
    public final List<GpsRawRecord> readings;

    public GpxTrackSegment(PeriodBuilder builder) {
        this.readings = Collections.unmodifiableList(new ArrayList<>(builder.readings));
    }

    public static final class PeriodBuilder {
        public List<GpsRawRecord> readings;
    }
}
