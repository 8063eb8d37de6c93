package app.pedometer;

/**
 * The steps of a QB parameter sync (QbDevice), one bit each: seen holds the wanted steps, mask
 * the steps done; lastRole is the role the sync runs for and timeBase its start (negative) or,
 * once done, its duration in ms.
 */
public final class FlagTracker {
    public int seen;
    public int mask;
    public long timeBase;
    public QbRole.RoleType lastRole;

    /** -1 when no step is wanted, 0 when every wanted step is done, else the lowest pending bit. */
    public int lowestChangedBit() {
        return seen == 0 ? -1 : Integer.lowestOneBit(seen & ~mask);
    }
}
