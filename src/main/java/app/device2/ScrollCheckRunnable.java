/*
 * Compares the owner's current scroll offset with the point stored in touchPoint. If the offset is
 * unchanged, pending pendingReset posts are removed; if it changed, the new offset is stored and
 * pendingReset is posted again after 200 ms.
 */
package app.device2;

import android.graphics.Point;

public final class ScrollCheckRunnable implements Runnable {
    public final TouchFrameLayout owner;

    public ScrollCheckRunnable(TouchFrameLayout owner) {
        this.owner = owner;
    }

    // Re-checks every 200 ms until the scroll position stops changing.
    @Override
    public final void run() {
        Point currentPoint = new Point(this.owner.getScrollX(),
                this.owner.getScrollY());
        Point touchPoint = this.owner.touchPoint;
        if (touchPoint.x == currentPoint.x
                && touchPoint.y == currentPoint.y) {
            this.owner.removeCallbacks(
                    this.owner.pendingReset);
        } else {
            // touchPoint is updated in place, so the next comparison uses this offset. Example: a
            // stored (0,0) with a current (0,120) stores (0,120), and a later run still at (0,120)
            // removes the pending posts.
            touchPoint.x = currentPoint.x;
            touchPoint.y = currentPoint.y;
            this.owner.postDelayed
                    (this.owner.pendingReset, 200L);
        }

    }
}
