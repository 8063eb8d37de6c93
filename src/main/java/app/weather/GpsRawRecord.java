/*
 * An Observation subtype built by DailyReadingBuilder, whose final build() returns a new
 * GpsRawRecord.
 */
package app.weather;

public final class GpsRawRecord extends Observation {
    public final String wpFlag;

    public GpsRawRecord(DailyReadingBuilder builder) {
        super(builder);
        this.wpFlag = builder.wpFlag;
    }

    public static final class DailyReadingBuilder extends ObservationBuilder {
        public String wpFlag;

        @Override
        public final Observation build() {
            return new GpsRawRecord(this);
        }
    }
}
