package telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/** Receives SMS_RECEIVED while registered and reports each message (sender, text) to the monitor. */
public final class SmsReceiver extends BroadcastReceiver {
    public static final int REQUEST_NONE = 0;

    public final MonitorContext context;
    public boolean registered;

    public SmsReceiver(MonitorContext context) {
        this.context = context;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            context.onReceived(REQUEST_NONE, message.getOriginatingAddress(), message.getMessageBody());
        }
    }
}
