/*
 * Transfer status whose task fixes the payload type. Task 1 holds a FlashRegion of offset and
 * size, with status also set to the size; task 0 holds a TransferPhase with state 2, or no payload
 * with state 1 or 0.
 */
package app.dfu;

import app.support.FlashRegion;

import java.util.Locale;

public final class TransferState {
    public TransferState(int type, int offset, int size) {
        this.task = 1;
        this.state = type;
        this.payload = new FlashRegion(offset, size);
        this.status = size;
    }

    public TransferState(TransferPhase phase, int state) {
        this.task = 0;
        this.state = 2;
        this.status = state;
        this.payload = phase;
    }

    public TransferState(int state, boolean updating) {
        this.task = 0;
        this.state = updating ? 1 : 0;
        this.status = state;
        this.payload = null;
    }

    public int state;
    public int status;
    public Object payload;

    public final int task;

    @Override
    public String toString() {
        switch (task) {
            case 0:
                // The cast relies on task-0 payloads being a TransferPhase or null; a null phase
                // prints as null.
                return String.format(Locale.US, "{state=%d, status=%d, phase=%s}", state, status, (TransferPhase) payload);

            default:
                return super.toString();
        }
    }
}
