/*
 * Keeps a position clamped into a min..max range and reports it as a percentage; setPosition
 * enforces the clamp, and getPercent reads the fields under the object's lock.
 */
package app.support;

public final class ProgressState {

    public long min;
    public long position;
    public long max;
    public final float scale = 1;

    public ProgressState() {
        this(0, 0x64);
    }

    public ProgressState(long max) {
        this(0, max);
    }

    // a negative max becomes the lower bound of the range
    public ProgressState(long position, long max) {
        // Bounds are set before the clamp, so ProgressState(150, 100) stores 100, and a max of -20
        // gives the range -20..0.
        synchronized (this) { if(0<=max){this.min=0;this.max=max;}else{this.min=max;this.max=0;} setPosition(this.position); }
        setPosition(position);
    }

    // share of the range covered by the position, in percent; 0 for an empty range
    public final float getPercent() {
        float p;
        synchronized (this) {
            p = (position-min);

            long range;
            synchronized (this) { range=max-min; }
            float total = range;

            if (total == 0) return 0;
            // With min 0, max 200 and position 50 this gives 50*100/200 = 25; scale is always 1.
            return p*100/total*scale+0f;
        }
    }

    public final synchronized void setPosition(long l) {
        // Out-of-range values snap to the nearest bound instead of failing.
        if(l<min){l=min;} else if(l>max){l=max;}
        position=l;
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('{').append(super.toString())
            .append(", ").append(String.format("%.2f%% (%.2f,%.2f)",
                    getPercent(), 0f, scale))
                        .append(", pos=").append(position)
                        .append(", min=").append(min)
                        .append(", max=").append(max);
        return sb.append('}').toString();
    }
}
