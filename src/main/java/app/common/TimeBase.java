/*
 * Time base of a TrackerSettings.Period, an int code: 1 counts minutes of a day (0..1439), any
 * other code minutes of an hour (0..59). The code carries no names for the bases, so nameOf gives
 * the code itself. As a constructor parameter the type only marks the full Period constructor.
 */
package app.common;

public final class TimeBase {

    public static String nameOf(int based) {
        return Integer.toString(based);
    }
}
