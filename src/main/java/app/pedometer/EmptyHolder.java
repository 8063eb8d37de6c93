/*
 * Declares an empty final class with no members or behavior.
 */
package app.pedometer;

public final class EmptyHolder {
}
