/*
 * Static helpers that substitute a default Chronology for null and fetch DateFormatSymbols with a
 * constructor fallback. A third helper fills a zone map, skipping ids the zone lookup rejects.
 */
package j5;

import java.lang.reflect.Method;
import java.text.DateFormatSymbols;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.Chronology;
import org.joda.time.DateTimeZone;
import org.joda.time.chrono.ISOChronology;

public final class ChronoUtils {

    public static final class Lock {

    }

    public static final Chronology chronologyOrDefault(Chronology chronology) {
        // A non-null argument comes back as is; null is replaced by ISOChronology applied to
        // DateTimeZone.getDefault().
        return chronology != null
                ? chronology
                : ISOChronology.getInstance(DateTimeZone.getDefault());
    }

    public static final DateFormatSymbols dateFormatSymbols(Locale locale) {
        try {
            // Invokes the static getInstance(Locale) reflectively with a null target; any failure
            // falls back to the constructor.
            Method declaredMethod = DateFormatSymbols.class.getMethod("getInstance", Locale.class);
            return (DateFormatSymbols) declaredMethod.invoke(null, locale);
        } catch (Exception e) {
            return new DateFormatSymbols(locale);
        }
    }

    static {
        new Lock();
    }

    public static final AtomicReference<Map<String, DateTimeZone>> ZONE_CACHE = new AtomicReference<>();

    /**
     * A RuntimeException from DateTimeZone.forID leaves the map unchanged; a repeated name replaces
     * the zone but keeps its first insertion position.
     */
    public static void putZone(LinkedHashMap map, String name, String zoneId) {
        try {
            DateTimeZone zone = DateTimeZone.forID(zoneId);
            map.put(name, zone);
        } catch (RuntimeException ignore) {
            // Ignore if could not be found.
        }
    }
}
