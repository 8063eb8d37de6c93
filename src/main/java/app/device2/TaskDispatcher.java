package app.device2;

import app.ble.profile.ResultCallback;
import app.dfu.DownloadRole;
import app.dralania.AbstractDownloadSession;
import app.support.FlashRegion;

/**
 * Gets whether the flash after the write pointer (the start of ranges[0]) is blank. Blank flash
 * there means the ring never wrapped, so only ranges[1] holds records; otherwise all ranges are
 * downloaded. Kind 4: a tracker's DownloadRole, other kinds: a GW1 download session.
 */
public final class TaskDispatcher implements ResultCallback {

    public final int kind;
    public final Object target;
    public final FlashRegion[] ranges;

    public TaskDispatcher(int kind, Object target, FlashRegion[] ranges) {
        this.kind = kind;
        this.target = target;
        this.ranges = ranges;
    }

    @Override
    public final void onResult(long time, byte[] data, Object result, int status) {
        FlashRegion[] ranges = status == 0 && (Boolean) result ? new FlashRegion[] {this.ranges[1]} : this.ranges;
        switch (kind) {
            case 4:
                ((DownloadRole) target).prepareBuffers(ranges);
                return;
            default:
                ((AbstractDownloadSession) target).prepareBuffers(ranges);
        }
    }
}
