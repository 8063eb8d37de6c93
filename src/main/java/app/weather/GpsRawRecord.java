/*
 * An Observation subtype built by DailyReadingBuilder, whose final build() returns a new
 * GpsRawRecord.
 */
package app.weather;

public final class GpsRawRecord extends Observation {
    public GpsRawRecord(DailyReadingBuilder builder) {
        super(builder);
    }

    public static final class DailyReadingBuilder extends ObservationBuilder {
        @Override
        public final Observation build() {
            return new GpsRawRecord(this);
        }
    }
}
