/*
 * Runnable whose run does nothing, passed to AppHelper.showConfirmDialog as a callback.
 */
package app.device2;

public final class NoOpRunnable implements Runnable {

    public final void run() { }
}
