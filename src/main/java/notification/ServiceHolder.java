package notification;

/** Ties a delivery endpoint to the RetryScheduler that owns it. */
public final class ServiceHolder {
    public final RetryScheduler scheduler;

    public ServiceHolder(RetryScheduler scheduler) {
        this.scheduler = scheduler;
    }
}
