/*
 * Abstract contract; subclasses must supply these six methods and compareTo, which this class does
 * not define.
 */
package j5;

import org.joda.time.DurationFieldType;

public abstract class DurationField implements Comparable<DurationField> {

    public abstract long a(long duration, int value);

    public abstract long b(long first, long second);

    public abstract DurationFieldType c();

    public abstract long d();

    public abstract boolean e();

    public abstract boolean g();
}
