package telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import notification.NotificationEvent;
import notification.PhoneEventMonitor;

/**
 * Local broadcasts to the PhoneEventMonitor: kind 0 an event heard by the app-notification
 * listener, passed on while the settings are on; kind 1 permissions granted, the monitor reopens.
 */
public final class NotificationReceiver extends BroadcastReceiver {
    public final PhoneEventMonitor monitor;
    public final int kind;

    public NotificationReceiver(PhoneEventMonitor monitor, int kind) {
        this.monitor = monitor;
        this.kind = kind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (kind == 1) {
            monitor.open(monitor.mask, true);
        } else if (monitor.settings != null && monitor.settings.enabled) {
            NotificationEvent event = intent.getParcelableExtra("EXTRA_EVENT");
            PhoneEventMonitor.broadcastEvent(event);
        }
    }
}
