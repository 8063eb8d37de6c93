/*
 * The values 1..n of an int-coded enum, in order; an index 0..n-1 (a list or tab position) reads
 * its code, e.g. the route sections 1 day, 2 week, 3 month, 4 year.
 */
package util;

public final class EnumTables {

    public static int[] table(int n) {
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = i + 1;
        }
        return values;
    }
}
