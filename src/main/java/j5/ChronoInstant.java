/*
 * Comparable value exposing a Chronology and a millisecond long.
 */
package j5;

public interface ChronoInstant extends Comparable<ChronoInstant> {
    Chronology getChronology();
    long getMillis();
}
