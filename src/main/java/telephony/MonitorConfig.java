package telephony;

import notification.RetryScheduler;

/**
 * The phone-event monitor of the service (IGotUService): enable opens its delivery
 * (RetryScheduler). The service enables it only when the app declares the SDK's
 * notification-monitor service.
 */
public final class MonitorConfig {
    public static final MonitorConfig config = new MonitorConfig();

    public final RetryScheduler scheduler = new RetryScheduler();

    public void enable() {
        scheduler.open();
    }
}
