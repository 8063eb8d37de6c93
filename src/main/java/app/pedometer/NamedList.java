/*
 * Simple holder pairing a mutable item list with a tag string.
 */
package app.pedometer;

import java.util.ArrayList;

public final class NamedList {
    public final ArrayList items = new ArrayList<>();
    public String tag;

    public NamedList() {

    }
}
