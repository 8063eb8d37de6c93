/*
 * Base for immutable readings in which every measurement is a nullable boxed value, so null means
 * the builder never set it. Each concrete subclass pairs with a builder subclass whose build()
 * constructs that subclass, and this constructor copies every builder field exactly once.
 */
package app.weather;

import org.joda.time.DateTime;

public abstract class Observation {
    public final Double cloudCover;
    public final Double uvIndex;
    public final Double temperature;
    public final Double dewPoint;
    public final Double humidity;
    public final Double windSpeed;
    public final String description;
    public final Double pressure;
    public final Double precipitation;
    public final Integer iconCode;
    public final DateTime timestamp;
    public final Double visibility;
    public final ExtraData summary;

    /**
     * References are copied at construction, so later changes to the builder do not reach this
     * observation; the order of assignments carries no meaning.
     */
    public Observation(ObservationBuilder builder) {
        this.temperature = builder.temperature;
        this.dewPoint = builder.dewPoint;
        this.humidity = builder.humidity;
        this.pressure = builder.pressure;
        this.windSpeed = builder.windSpeed;
        this.timestamp = builder.timestamp;
        this.description = builder.description;
        this.visibility = builder.visibility;
        this.uvIndex = builder.uvIndex;
        this.cloudCover = builder.cloudCover;
        this.summary = builder.summary;
        this.precipitation = builder.precipitation;
        this.iconCode = builder.iconCode;
    }

    public abstract static class ObservationBuilder {
        public Double temperature;
        public Double dewPoint;
        public Double humidity;
        public Double pressure;
        public Double windSpeed;
        public DateTime timestamp;
        public String description;
        public Double visibility;
        public Double uvIndex;
        public Double cloudCover;
        public ExtraData summary;
        public Integer iconCode;
        public Double precipitation;

        /**
         * Each subclass returns its own Observation type, so callers can fill fields on a builder
         * without knowing which kind they will get.
         */
        public abstract Observation build();
    }
}
