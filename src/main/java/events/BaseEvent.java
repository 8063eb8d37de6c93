package events;

import java.util.Locale;

/**
 * An event with its type and the time (elapsedRealtime) it was made.
 */
public abstract class BaseEvent {
    public final long time;
    public final int type;

    public BaseEvent(long time, int type) {
        this.time = time;
        this.type = type;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "time=%d, type=%d", time, type);
    }
}
