package compat;

public class CharSearch extends LegacyExtended {
    /** Searches from index 0 instead of startIndex when bit 2 of flags is set. */
    public static int indexOfChar(String str, char ch, int startIndex, int flags) {
        // Any other flag bits are ignored.
        if ((flags & 2) != 0) {
            startIndex = 0;
        }
        return str.indexOf(ch, startIndex);
    }
}
