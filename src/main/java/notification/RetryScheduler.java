/*
 * Owns a PhoneEventMonitor, a handler, a wake-lock holder and a local receiver for the monitor's
 * event broadcasts, and opens and closes them as one unit under the instance lock. A non-null
 * monitor marks the open state: open returns early while it is set, and close returns early while
 * it is null. close tears down in reverse: handler, monitor, receiver, recipients, wake lock, then
 * unregisters from App.
 */
package notification;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.ble.profile.CallbackMessageHandler;
import app.receiver.EventReceiver;
import java.io.Closeable;
import java.util.ArrayList;
import java.util.Iterator;
import app.support.WakeLockHolder;
import sdk.App;

public final class RetryScheduler implements Closeable
{
	public Handler handler;
	public PhoneEventMonitor monitor;

	public EventReceiver receiver;
	public final ServiceHolder deliveryReceiver = new ServiceHolder(this);
	public final ServiceHolder deliveryListener = new ServiceHolder(this);
	public final ArrayList recipients = new ArrayList();

	public WakeLockHolder wakeLock;

	public RetryScheduler() {}

	@Override
	public final void close()
	{
		App.logger.debug("close", TAG);

		// The instance lock keeps open and close exclusive; after one close the monitor is null,
		// so a second close returns at once.
		synchronized (this) {
			Context context;
			if (monitor == null)
				return;
			context = App.context;

			// Pending callbacks and messages are removed before the handler reference is dropped.
			handler.removeCallbacksAndMessages(null);
			handler = null;

			monitor.close();
			monitor = null;
			LocalBroadcastManager.getInstance(context)
				.unregisterReceiver(receiver);

			receiver = null;
			clearRecipients();

			WakeLockHolder holder = wakeLock;
			if (holder.wakeLock != null) {
				try {
					// Release repeats until isHeld reports false, which covers a lock acquired
					// more than once; a RuntimeException from the lock ends the loop silently.
					while (holder.wakeLock.isHeld()) {
						holder.wakeLock.release();
					}
				} catch (RuntimeException ignored) {
				}
			}
			wakeLock = null;

			App.unregister(this);
		}
	}

	public final void open()
	{
		Context context;

		App.threadGuard.check();
		App.logger.debug("open", TAG);

		synchronized (this) {
			if (monitor != null)
				return;

			handler = new Handler(new CallbackMessageHandler(2,this));

			context = App.context;
			wakeLock = new WakeLockHolder(context, true);

			monitor = new PhoneEventMonitor();
			// A new monitor's mask is 0, so forced is true here; without it, open(0L, false) would
			// match the stored 0 and return before loading any settings.
			monitor.open(0L, monitor.mask == 0);

			// Receives the events that PhoneEventMonitor.broadcastEvent sends on this action.
			receiver = new EventReceiver(1, this);
			LocalBroadcastManager.getInstance(context)
				.registerReceiver(receiver, new IntentFilter("QbPhoneEventMonitor.ACTION_RECEIVED"));

			App.register(this);
		}
	}

	/**
	 * Synchronizes on the recipients list itself, not on the instance lock.
	 */
	public final void clearRecipients()
	{
		App.logger.debug("removeAllRecipients", TAG);

		synchronized (recipients) {
			Iterator it = recipients.iterator();
			if (it.hasNext()) {
				((PendingTask) it.next()).getClass();
				throw null;
			}
			recipients.clear();
		}
	}

	static final String TAG = "QbPhoneEventDelivery";

	public static final int[] eventMasks = new int[] {
		0, 5, 21, 19, 19, 19, 19, 21, 21, 21, 19, 21, 21, 23, 21, 23
	};


}
