package telephony;

import notification.NotificationEvent;
import notification.PhoneEventMonitor;

/**
 * What a telephony listener reports back to its PhoneEventMonitor: kind 0 incoming calls
 * (ContactNameLookup), kind 1 received SMS (SmsReceiver).
 */
public final class MonitorContext {
    public final PhoneEventMonitor monitor;
    public final int kind;

    public MonitorContext(PhoneEventMonitor monitor, int kind) {
        this.monitor = monitor;
        this.kind = kind;
    }

    public void onReceived(int type, String number, String text) {
        if (kind == 0) {
            PhoneEventMonitor.onIncomingCall(monitor, type, number);
            return;
        }
        NotificationEvent event = new NotificationEvent(2, type, null);
        event.senderNumber = number != null ? number : "";
        String name = ContactNameLookup.lookupContactName(number);
        event.senderName = name != null ? name : "";
        event.text = text;
        PhoneEventMonitor.broadcastEvent(event);
    }
}
