/*
 * Declares an abstract contract whose methods take millisecond longs, int values, text and Locale
 * arguments. They return longs, ints, strings, flags, DurationField instances or a
 * DateTimeFieldType. Only z has a body.
 */
package j5;

import java.util.Locale;

import org.joda.time.DateTimeFieldType;

public abstract class DateTimeField {

    public abstract long a(long millis, int value);

    public abstract int b(long millis);

    public abstract String c(int value, Locale locale);

    public abstract String d(long millis, Locale locale);

    public abstract String e(int value, Locale locale);

    public abstract String f(long millis, Locale locale);

    public abstract DurationField g();

    public abstract DurationField h();

    public abstract int i(Locale locale);

    public abstract int j();

    public abstract int k();

    public abstract String l();

    public abstract DurationField m();

    public abstract DateTimeFieldType n();

    public abstract boolean o(long millis);

    public abstract boolean p();

    public abstract boolean q();

    public abstract long r(long millis);

    public abstract long s(long millis);

    public abstract long t(long millis);

    public abstract long u(long millis);

    public abstract long v(long millis);

    public abstract long w(long millis);

    public abstract long x(long millis, int value);

    public abstract long y(long millis, String text, Locale locale);

    /**
     * Forwards unchanged to x, so a subclass overriding x changes z's result too.
     */
    public long z(long millis, int value) {
        return this.x(millis, value);
    }
}
