/*
 * A scan event holding the event code, an optional result and a status, stamped at creation.
 */
package ble;

import android.os.SystemClock;

import events.BaseEvent;

import java.util.Locale;

public final class ScanResultEvent extends BaseEvent {
    public final ScanResult2 result;
    public final int status;

    public ScanResultEvent(int event, ScanResult2 result, int status) {
        // The timestamp counts time since boot, so it keeps running in deep sleep and is not moved
        // by wall-clock changes.
        super(SystemClock.elapsedRealtime(), event);
        this.result = result;
        this.status = status;
    }

    @Override
    public final String toString() {
        return String.format(Locale.US, "%s {%s, status=%d, result=%s}", ScanResultEvent.class.getSimpleName(), super.toString(), Integer.valueOf(status), result);
    }
}
