/*
 * Holds an unmodifiable copy of the builder's periods, so later edits to that list are not seen; a
 * null list throws NullPointerException.
 */
package app.weather;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GpxTrack {
    public final List<GpxTrackSegment> periods;

    public GpxTrack(DayBuilder builder) {
        this.periods = Collections.unmodifiableList(new ArrayList<>(builder.periods));
    }

    public static final class DayBuilder {
        public List<GpxTrackSegment> periods;
    }
}
