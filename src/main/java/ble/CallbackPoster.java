/*
 * A Runnable that BaseScanner posts to the main looper to deliver scan events to the scanner's
 * callback.
 */
package ble;

public final class CallbackPoster implements Runnable {
    public final int action;
    public final BaseScanner owner;
    public final int argument;

    @Override
    public final void run() {
        // Action 0 sends one event whose code is argument. Any other action sends event 1 with
        // argument as its status, then event 3, both without a result.
        switch (this.action) {
            case 0:
                this.owner.callback.onResult(new ScanResultEvent(argument, null, 0));
                break;
            default:
                ScanCallback2 callback = this.owner.callback;
                callback.onResult(new ScanResultEvent(1, null, argument));
                callback.onResult(new ScanResultEvent(3, null, 0));
                break;
        }
    }

    /**
     * The second parameter becomes argument, and the third chooses the action.
     */
    public CallbackPoster(BaseScanner scanner, int event, int action) {
        this.action = action;
        this.owner = scanner;
        this.argument = event;
    }
}
