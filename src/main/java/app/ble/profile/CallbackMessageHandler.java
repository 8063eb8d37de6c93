/*
 * Adapts one Handler.Callback to three owner types, chosen by kind. Kind 0 hands each message to
 * the profile's handleMessage. Kind 1 claims codes 300, 301, 310 and 311 without further action.
 * Any other kind treats the target as a RetryScheduler and handles message 0 while holding its
 * wake lock.
 */
package app.ble.profile;

import android.os.Handler;
import android.os.Message;

import app.pedometer.QbClientHandler;
import notification.PendingTask;
import notification.RetryScheduler;

import java.util.Iterator;

public final class CallbackMessageHandler implements Handler.Callback
{
    public final int kind;
    public final Object target;

    public CallbackMessageHandler(int kind, Object target)
    {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean handleMessage(Message msg)
    {
        switch (kind)
        {
        // BleClientProfile
        case 0:
            return ((BleClientProfile)target).handleMessage(msg);

        // QbClientHandler
        case 1:
            ((QbClientHandler)target).getClass();
            final int what = msg.what;
            // Returning true keeps the Handler from passing these four codes to its own
            // handleMessage; all other codes return false.
            return what == 300 || what == 301 || what == 310 || what == 311;

        // RetryScheduler
        default:
            final RetryScheduler scheduler = (RetryScheduler)target;

            scheduler.getClass();
            if (msg.what == 0) {
                // The wake lock is taken before the recipients are examined under their lock and
                // released after the synchronized block.
                scheduler.wakeLock.acquire(-1L, false);

                synchronized (scheduler.recipients) {
                    final Iterator iterator = scheduler.recipients.iterator();
                    if (iterator.hasNext()) {
                        ((PendingTask)iterator.next()).getClass();
                        throw null;
                    }
                }
                scheduler.wakeLock.release();
                return true;
            }
            return false;
        }
    }
}
