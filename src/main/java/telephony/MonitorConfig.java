package telephony;

/**
 * The switch of the SDK's phone-event monitor (notification/). IGotUService turns it on only when
 * the app declares the SDK's notification-monitor service, which this app does not; the monitor
 * itself is not joined to it yet (see the README).
 */
public final class MonitorConfig {
    public static final MonitorConfig config = new MonitorConfig();

    public boolean enabled;

    public void enable() {
        this.enabled = true;
    }
}
