/*
 * Keeps no state: the constructor only reads hourlyReadings, which must be non-null because
 * copying a null list throws NullPointerException.
 */
package app.weather;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class HourlySection {
    public HourlySection(HourlySectionBuilder builder) {
        // The copy is not kept.
        Collections.unmodifiableList(new ArrayList<>(builder.hourlyReadings));
    }

    public static final class HourlySectionBuilder {
        public List<HourlyReading> hourlyReadings;
    }
}
