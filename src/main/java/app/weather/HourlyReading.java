/*
 * An Observation subtype whose builder's final build() returns a new HourlyReading holding the
 * builder's current field values.
 */
package app.weather;

public final class HourlyReading extends Observation {
    public HourlyReading(HourlyReadingBuilder builder) {
        super(builder);
    }

    public static final class HourlyReadingBuilder extends ObservationBuilder {
        @Override
        public final Observation build() {
            return new HourlyReading(this);
        }
    }
}
