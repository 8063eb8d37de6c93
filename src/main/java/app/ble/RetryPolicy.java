package app.ble;

import java.util.Locale;

/**
 * Timing of one BLE task: the timeout armed when it starts, how many attempts it gets, the wait
 * before a retry, and the pause after it ends before the queue starts the next task.
 */
public final class RetryPolicy {
    public final int timeout;
    public final int maxAttempts;
    public final int retryInterval;
    public final int successDelay;
    public final int failureDelay;

    public RetryPolicy(int timeout, int maxAttempts, int retryInterval, int successDelay, int failureDelay) {
        this.timeout = timeout;
        this.maxAttempts = maxAttempts;
        this.retryInterval = retryInterval;
        this.successDelay = successDelay;
        this.failureDelay = failureDelay;
    }

    @Override
    public final String toString() {
        return String.format(Locale.US, "{timeout=%d, attempts=%d, retry=%d, delay=%d/%d}",
                timeout, maxAttempts, retryInterval, successDelay, failureDelay);
    }
}
