/*
 * Frame layout that watches the touches passing through it and reports press, drag, release and
 * fling or double-tap events to a TouchCallback. It still delivers every event to its children.
 * dispatchTouchEvent records the raw position and time of each press and compares later events
 * against them, ignoring moves and releases within 20 ms of the press. A GestureDetector fed from
 * onInterceptTouchEvent detects flings and double taps; a double tap makes the next release report
 * as moved. Each release posts a ScrollCheckRunnable 200 ms later, and the next press cancels it.
 */
package app.device2;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

public final class TouchFrameLayout extends FrameLayout {
    public final GestureDetector gestureDetector;
    public boolean suppressRelease = false;
    public long lastDownTime = 0L;
    public final Point touchPoint = new Point();
    public ScrollCheckRunnable pendingReset;
    /**
     * Raw screen position of the press. It is set to -1 once a drag is reported, so every later
     * move and the release count as moved.
     */
    public float downX = 0.0f;
    public float downY = 0.0f;
    public TouchCallback callback;

    public interface TouchCallback {
        void onFling();
        void onDrag();
        void onPress();
        void onRelease(boolean z);
    }

    public final class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public final boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            final TouchCallback cb = TouchFrameLayout.this.callback;
            if (cb != null) {
                cb.onFling();
            }
            return true;
        }

        @Override
        public final boolean onDoubleTap(MotionEvent e) {
            // A double tap is reported through onFling, the same callback a fling uses.
            TouchFrameLayout.this.suppressRelease = true;
            final TouchCallback cb = TouchFrameLayout.this.callback;
            if (cb != null) {
                cb.onFling();
            }
            return false;
        }

        @Override
        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
        }
    }

    public TouchFrameLayout(FragmentActivity activity) {
        super(activity);
        this.gestureDetector = new GestureDetector(
                activity, new TapGestureListener()
        );
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false never takes the gesture away from children; the detector only observes.
        this.gestureDetector.onTouchEvent(ev);
        return false;
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();

        // getAction is compared unmasked, so the pointer-down and pointer-up events of extra
        // fingers match no branch and are only passed on.
        if (action != MotionEvent.ACTION_DOWN) {
            if (action != MotionEvent.ACTION_MOVE) {
                if (action == MotionEvent.ACTION_UP) {
                    final boolean wasNoDown = this.suppressRelease;

                    final long now = SystemClock.uptimeMillis();
                    if (wasNoDown) {
                        TouchCallback cb = this.callback;
                        if (cb != null) {
                            cb.onRelease( wasNoDown);
                        }
                        this.suppressRelease = false;
                    } else {
                        // A release within 20 ms of the press produces no callback. Example: a
                        // press at (100, 200) released 50 ms later at the same point gives
                        // onRelease(false).
                        if (!this.suppressRelease && (now - this.lastDownTime) > 20L) {
                            final boolean moved =
                                    this.downX != event.getRawX()
                                            || this.downY != event.getRawY();
                            TouchCallback cb = this.callback;
                            if (cb != null) {
                                cb.onRelease(moved);
                            }
                        }
                    }
                    this.pendingReset =
                            new ScrollCheckRunnable(this);
                    // The next ACTION_DOWN removes this runnable if it has not run yet.
                    super.postDelayed(this.pendingReset, 200L);
                }
            } else {
                final long now = SystemClock.uptimeMillis();
                boolean moved = this.downX != event.getRawX()
                        || this.downY != event.getRawY();
                // Example: a press at (100, 200) followed 30 ms later by a move to (105, 200)
                // gives onDrag. downX and downY then become -1, so each later move repeats onDrag
                // and the release reports onRelease(true).
                if ((now - this.lastDownTime) > 20L && moved) {
                    TouchCallback cb = this.callback;
                    if (cb != null) {
                        cb.onDrag();
                    }
                    if (this.downX != event.getRawX()
                            || this.downY != event.getRawY()) {
                        this.downX = -1f;
                        this.downY = -1f;
                    }
                }
            }
        } else {
            ScrollCheckRunnable r = this.pendingReset;
            if (r != null) {
                // Cancels the runnable posted by the previous release so it cannot run during the
                // new gesture.
                super.removeCallbacks(r);
            }
            this.downX = event.getRawX();
            this.downY = event.getRawY();
            final TouchCallback cb = this.callback;

            this.lastDownTime = SystemClock.uptimeMillis();
            if (cb != null) {
                cb.onPress();
            }
        }
        // Every event still goes through normal dispatch, and that result is returned.
        return super.dispatchTouchEvent(event);
    }
    
    public void setCallback(TouchCallback callback) {
        this.callback = callback;
    }
}
