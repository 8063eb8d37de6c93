package bitset;

/**
 * A flag that is represented by a bit mask inside of an int bit set.
 *
 * @param <T>
 *            The concrete enumeration type used as flag set.
 */
public interface FlagSet<T extends FlagSet<T>> {

    /**
     * @return The corresponding bit mask for the given instance.
     */
    int getMask();

    /**
     * @param flags
     *            Some <b>or</b>ed flag, usually but not necessarily constants.
     * @return A boolean indicating, if any bit of the mask of this instance is
     *         set in the given flag set. This means
     *         {@code (flags & getMask()) != 0}.
     */
    default boolean hasFlag(final int flags) {
        // True when any bit matches, not all, so for a multi-bit mask a partial overlap also
        // counts.
        return (flags & getMask()) != 0;
    }
}
