/*
 * Empty final generic class with one type parameter and no members.
 */
package api.status;

public final class GenericMarker<O> {
}
