/*
 * Runnable that hands one fixed ProgressState to one ProgressListener when it runs, so the update
 * can be queued and delivered later.
 */
package app.dfu;

import app.support.ProgressListener;
import app.support.ProgressState;

public final class CallbackRunnable2 implements Runnable {
    public final int kind;
    public final ProgressListener target;
    public final ProgressState data;

    @Override // java.lang.Runnable
    public final void run() {
        // Both branches make the same onProgress call, so the value of kind does not change the
        // result.
        switch (this.kind) {
            case 0:
                this.target.onProgress(this.data);
                return;
            default:
                this.target.onProgress(this.data);
                return;
        }
    }

    public CallbackRunnable2(ProgressListener target, ProgressState data, int kind) {
        this.kind = kind;
        this.target = target;
        this.data = data;
    }
}
