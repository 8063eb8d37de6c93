/*
 * Wraps a mutable HeaderFields set of id, type and a long clock value. It formats them with
 * Locale.US, so the digits print the same whatever the device locale.
 */
package app.dfu;

import java.util.Locale;

public class RecordHeader {

    public final HeaderFields header;

    public RecordHeader(HeaderFields header){
        this.header = header;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "Head{id=%d, type=%d, clock=%d}", header.id, header.type, header.clock);
    }

    public static final class HeaderFields {

        public int id;
        public int type;
        public long clock;

        public HeaderFields(int id, int type, long clock){
            this.id = id;
            this.type = type;
            this.clock = clock;
        }
    }
}
