package notification;

import android.content.ComponentName;
import android.content.Context;
import android.service.notification.NotificationListenerService;

import androidx.core.app.NotificationManagerCompat;

/**
 * The SDK's app-notification listener service (QbAppNotificationMonitor; this app declares none):
 * whether the user has enabled it, and a rebind of it when enabled. It sends what it hears as
 * local broadcast ACTION_RECEIVED.
 */
public final class NotificationListenerHelper {
    public static final String ACTION_RECEIVED = "QbAppNotificationMonitor.ACTION_RECEIVED";
    public static final String SERVICE_NAME = "com.pelvador.qbsdk.service.notification.QbAppNotificationMonitor";
    public static final Object lock = new Object();

    public static boolean isListenerEnabled(Context context) {
        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }

    /** 1 when the listener is enabled (and asked to rebind), else 0. */
    public static int restartListenerIfNeeded(Context context) {
        if (!isListenerEnabled(context)) {
            return 0;
        }
        NotificationListenerService.requestRebind(new ComponentName(context, SERVICE_NAME));
        return 1;
    }
}
