/*
 * An Observation subtype whose builder's final build() returns a new CurrentReading from the
 * builder's field values.
 */
package app.weather;

public final class CurrentReading extends Observation {
    public CurrentReading(CurrentReadingBuilder builder) {
        super(builder);
    }

    public static final class CurrentReadingBuilder extends ObservationBuilder {
        @Override
        public final Observation build() {
            return new CurrentReading(this);
        }
    }
}
