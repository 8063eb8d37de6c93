/*
 * Declares an abstract contract with no behaviour. Most accessors return a DateTimeField or a
 * DurationField. G and H return a Chronology, H taking a DateTimeZone, and k returns a
 * DateTimeZone. ChronoUtils.chronologyOrDefault supplies an instance when a caller has null.
 */
package j5;

import org.joda.time.DateTimeZone;

public abstract class Chronology {

    public abstract DurationField A();

    public abstract DateTimeField B();

    public abstract DurationField C();

    public abstract DateTimeField D();

    public abstract DateTimeField E();

    public abstract DurationField F();

    public abstract Chronology G();

    /**
     * The only member here that takes an argument; every other accessor is parameterless.
     */
    public abstract Chronology H(DateTimeZone zone);

    public abstract DateTimeField I();

    public abstract DateTimeField J();

    public abstract DateTimeField K();

    public abstract DurationField L();

    public abstract DurationField a();

    public abstract DateTimeField b();

    public abstract DateTimeField c();

    public abstract DateTimeField d();

    public abstract DateTimeField e();

    public abstract DateTimeField f();

    public abstract DateTimeField g();

    public abstract DurationField h();

    public abstract DateTimeField i();

    public abstract DurationField j();

    /**
     * The only accessor here whose result is a zone rather than a field or a Chronology.
     */
    public abstract DateTimeZone k();

    public abstract DateTimeField l();

    public abstract DurationField m();

    public abstract DateTimeField n();

    public abstract DateTimeField o();

    public abstract DurationField p();

    public abstract DurationField q();

    public abstract DateTimeField r();

    public abstract DateTimeField s();

    public abstract DateTimeField t();

    public abstract DateTimeField u();

    public abstract DurationField v();

    public abstract DateTimeField w();

    public abstract DurationField x();

    public abstract DateTimeField y();

    public abstract DateTimeField z();
}
