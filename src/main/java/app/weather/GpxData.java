/*
 * Turns a builder into a report: header is shared by reference, and days becomes an unmodifiable
 * copy that later builder edits do not reach. All three builder lists must be set, since copying a
 * null list throws NullPointerException.
 */
package app.weather;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GpxData {
    public final GpxMetadata header;
    public final List<GpxTrack> days;

    public GpxData(WeatherReportBuilder builder) {
        this.header = builder.header;
        // These copies are not kept.
        Collections.unmodifiableList(new ArrayList<>(builder.currentReadings));
        Collections.unmodifiableList(new ArrayList<>(builder.hourlySections));
        this.days = Collections.unmodifiableList(new ArrayList<>(builder.days));
    }

    public static final class WeatherReportBuilder {
        public GpxMetadata header;
        public List<CurrentReading> currentReadings;
        public List<HourlySection> hourlySections;
        public List<GpxTrack> days;
    }
}
