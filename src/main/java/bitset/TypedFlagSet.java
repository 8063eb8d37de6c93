package bitset;

/**
 * A {@link FlagSet} typed by its concrete flag type.
 *
 * @param <T>
 *            The exact concrete enumeration type used as flag set.
 */
public interface TypedFlagSet<T extends FlagSet<T>> extends FlagSet<T> {
}
