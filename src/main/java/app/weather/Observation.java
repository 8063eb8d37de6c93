/*
 * Base for immutable readings in which every measurement is a nullable boxed value, so null means
 * the builder never set it. Each concrete subclass pairs with a builder subclass whose build()
 * constructs that subclass, and this constructor copies every builder field exactly once.
 */
package app.weather;

import org.joda.time.DateTime;

public abstract class Observation {
    public final Double latitude;
    public final Double longitude;
    public final Double altitude;
    public final Double speed;
    public final Double bearing;
    public final Double satellites;
    public final String type;
    public final Double qcnSatellites;
    public final Double precision;
    public final Integer qcnCount;
    public final DateTime time;
    public final Double accuracy;
    public final ExtraData extraData;

    /**
     * References are copied at construction, so later changes to the builder do not reach this
     * observation; the order of assignments carries no meaning.
     */
    public Observation(ObservationBuilder builder) {
        this.altitude = builder.altitude;
        this.speed = builder.speed;
        this.bearing = builder.bearing;
        this.qcnSatellites = builder.qcnSatellites;
        this.satellites = builder.satellites;
        this.time = builder.time;
        this.type = builder.type;
        this.accuracy = builder.accuracy;
        this.longitude = builder.longitude;
        this.latitude = builder.latitude;
        this.extraData = builder.extraData;
        this.precision = builder.precision;
        this.qcnCount = builder.qcnCount;
    }

    public abstract static class ObservationBuilder {
        public Double altitude;
        public Double speed;
        public Double bearing;
        public Double qcnSatellites;
        public Double satellites;
        public DateTime time;
        public String type;
        public Double accuracy;
        public Double longitude;
        public Double latitude;
        public ExtraData extraData;
        public Integer qcnCount;
        public Double precision;

        /**
         * Each subclass returns its own Observation type, so callers can fill fields on a builder
         * without knowing which kind they will get.
         */
        public abstract Observation build();
    }
}
