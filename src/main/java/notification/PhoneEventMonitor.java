/*
 * Watches phone call state and incoming SMS and sends each event as an in-app local broadcast,
 * gated by notification settings kept as JSON in the default shared preferences. open loads or
 * reuses those settings and derives a bit mask from them. It then starts or stops the call
 * listener and the SMS receiver to match bits 1 and 2, collects missing permissions and registers
 * the permission and preference receivers. close undoes every registration and resets settings and
 * mask, so a later open starts over. onIncomingCall checks the loaded settings again before each
 * broadcast.
 */
package notification;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import java.io.Closeable;
import java.util.ArrayList;
import log.Logger;
import notification.NotificationData.Category;
import org.json.JSONObject;
import errors.PermissionRequest;
import sdk.App;
import telephony.ContactNameLookup;
import telephony.MonitorContext;
import telephony.NotificationReceiver;
import telephony.SmsReceiver;

public final class PhoneEventMonitor implements Closeable
{
	/**
	 * Registered on NotificationListenerHelper.ACTION_RECEIVED by the first open after
	 * construction or close, and dropped by close.
	 */
	public NotificationReceiver permissionReceiver;

	/**
	 * Built with the instance, and unlike the other receivers it is unregistered and then
	 * registered again on every open.
	 */
	public final NotificationReceiver grantedPermissionsReceiver = new NotificationReceiver(this, 1);
	public PreferenceChangeListener preferenceListener;
	/**
	 * Created lazily by open, then cleared and set back to null by close.
	 */
	public ArrayMap pendingEvents;

	/**
	 * Null until open loads it and again after close; onIncomingCall drops every call event while
	 * it is null.
	 */
	public NotificationConfig settings;

	/**
	 * Adjusted mask stored at the end of open, with bits 1 and 2 following the settings; zero
	 * before the first open and after close.
	 */
	public long mask;

	/**
	 * Each listener is non-null only while its mask bit is set and carries its own flag recording
	 * whether it is currently registered.
	 */
	public SmsReceiver smsListener;
	public ContactNameLookup callListener;

	public PhoneEventMonitor() {}

	/**
	 * The intent is limited to this app's package and sent through LocalBroadcastManager, so only
	 * in-process receivers on this action get the event.
	 */
	public static void broadcastEvent(NotificationEvent ev)
	{
		Context context = App.context;
		Intent i = new Intent("QbPhoneEventMonitor.ACTION_RECEIVED");
		i.putExtra("EXTRA_EVENT", ev);
		i.setPackage(context.getPackageName());
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	/**
	 * Static, taking the monitor explicitly; an event is broadcast only when settings are loaded,
	 * the notification listener is enabled, the master switch is on and the CALL category is
	 * enabled.
	 */
	public static void onIncomingCall(PhoneEventMonitor self, int state, String number)
	{
		App.logger.infof(TAG, "onIncomingCallEvent, type=%d, number=%s", state, number);

		Category category = Category.CALL;
		NotificationConfig cfg = self.settings;
		boolean proceed = cfg != null && NotificationListenerHelper.isListenerEnabled(App.context) && cfg.enabled;

		if (proceed && self.settings.isCategoryEnabled(category)) {
			// Event kind 1 carries the raw call state; the sender fields are filled in below only
			// when a number is known.
			NotificationEvent ev = new NotificationEvent(1
				, state, null);
			// With no number, state 10 starts a permission check for the call log (SDK 28+) or
			// phone state, plus contacts, and the event is still broadcast without sender details.
			if (TextUtils.isEmpty(number)) {
				if (state == 10) {
					String permission = Build.VERSION.SDK_INT >= 28
						? "android.permission.READ_CALL_LOG"
						: "android.permission.READ_PHONE_STATE";
					App.checkPermissions(new String[]{permission,"android.permission.READ_CONTACTS"}
						, true, true, null);
				}
			} else {
				ev.senderNumber = number != null ? number : "";
				String name = ContactNameLookup.lookupContactName(number);
				// The name falls back to an empty string when the lookup finds no contact.
				ev.senderName = name != null ? name : "";
			}
			broadcastEvent(ev);
		} else {
			App.logger.info("Drop event, incoming CALL has been disabled!", TAG);
		}
	}

	/**
	 * Returns at once when the given mask equals the stored one and no reload is forced.
	 */
	public final void open(long mask, boolean forced)
	{
		App.threadGuard.check();
		App.logger.debugf(TAG, "open, reload=%b, mask=0x%x (old=0x%x)", forced, mask, this.mask);
		if (mask == this.mask && !forced) {
			return;
		}

		// Since & binds tighter than |, this keeps bits 1 to 5 and 15 of the request and forces
		// bits 3 and 5 on; 0 becomes 0x28, and 0xFFFF becomes 0x803E.
		mask = mask & 0x803eL | 0x28L;

		Context context = App.context;

		if (forced || settings == null) {

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
			// A missing key yields an empty string, which makes the JSONObject constructor throw;
			// the catch leaves loaded false so the defaults can apply.
			String json = prefs.getString(".QbAppNotificationSettings", "");

			NotificationConfig config = new NotificationConfig();

			boolean loaded = false;
			try {
				loaded = config.fromJson(null, new JSONObject(json));
			} catch (Exception ex) {

			}

			// Defaults apply only when parsing failed and no rules were read: every category
			// except OTHERS gets a rule, MAIL, CALENDAR and CUSTOM start disabled, and the master
			// switch stays off.
			if (!loaded && config.rules.count == 0) {
				ArrayList appRules = new ArrayList(NotificationData.CATEGORY_COUNT);

				for (var cat: NotificationData.Category.values()) {
					if (cat != Category.OTHERS) {
						boolean en = cat != Category.MAIL && cat != Category.CALENDAR && cat != Category.CUSTOM;

						var rule = new NotificationConfig.AppRule(cat, en);
						appRules.add(rule);
					}
				}

				config.setRules(appRules);

				config.enabled = false;

				Logger l = App.logger;
				if (l != null) {
					l.info("load, setDefault", "QbAppNotificationSettings");
				}
			}

			settings = config;

			App.logger.info("APP notification settings=" + settings, TAG);

			// Only when enabled, the notification listener is restarted if needed under
			// NotificationListenerHelper.lock, and the status it returns is logged.
			if (settings.enabled) {
				int flags;

				synchronized(NotificationListenerHelper.lock) {
					flags = NotificationListenerHelper.restartListenerIfNeeded(context);
				}

				Logger l = App.logger;
				if (l != null) {
					l.infof("QbAppNotificationMonitor"
						, "checkServiceStatus, rebind=%b, status=%d", Boolean.TRUE, flags);
				}
			}
		}

		// bit 1: incoming calls, bit 2: SMS
		boolean isEnabled = settings.enabled;
		// Bits 1 and 2 are cleared whenever the master switch is off; otherwise each follows its
		// category, so with CALL on and SMS off, 0x28 becomes 0x2A.
		long mask2 = isEnabled?settings.isCategoryEnabled(Category.CALL) ?
			mask | 1 << 1 : mask & ~(1 << 1) : mask & ~(1 << 1);
		if (isEnabled) {
			if (settings.isCategoryEnabled(Category.SMS)) {
				mask2 |= 1 << 2;
			} else {
				mask2 &= ~(1 << 2);
			}
		} else {
			mask2 &= ~(1 << 2);
		}

		// Reuses the lookup or creates one; permissionRequested is set only after listen with flag
		// 32, so a repeated open never registers the listener twice.
		if ((1 << 1 & mask2) != 0L) {
			ContactNameLookup lookup1 = callListener != null
				? callListener : new ContactNameLookup(new MonitorContext(this, 0));
			callListener = lookup1;
			App.threadGuard.check();
			App.logger.debug("[MON:CALL] start, st=" + lookup1.permissionRequested, "b");
			if (!lookup1.permissionRequested) {
				((TelephonyManager) App.context.getSystemService("phone"))
					.listen(lookup1.listener, 32);
				lookup1.permissionRequested = true;
			}
		} else {
			// Passing 0 to listen unregisters the listener, and nulling the field makes a later
			// open build a fresh one.
			ContactNameLookup lookup1 = callListener;
			if (lookup1 != null) {
				App.logger.debug("[MON:CALL] stop, st=" + lookup1.permissionRequested, "b");
				if (lookup1.permissionRequested) {
					((TelephonyManager) App.context.getSystemService("phone"))
						.listen(lookup1.listener, 0);
					lookup1.permissionRequested = false;
				}
				callListener = null;
			}
		}


		// Same start and stop pattern for SMS; the registered flag prevents double registration
		// and unregistering a receiver that is not registered.
		if ((1 << 2 & mask2) != 0L) {
			SmsReceiver receiver = this.smsListener != null
				? this.smsListener : new SmsReceiver(new MonitorContext(this, 1));
			this.smsListener = receiver;
			App.threadGuard.check();
			App.logger.debug("[MON:SMS] start, st=" + receiver.registered, "c");
			if (!receiver.registered) {
				App.context.registerReceiver(receiver,new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
				receiver.registered = true;
			}
		} else {
			SmsReceiver receiver = this.smsListener;
			if (receiver != null) {
				App.logger.debug("[MON:SMS] stop, st=" + receiver.registered, "c");
				if (receiver.registered) {
					App.context.unregisterReceiver(receiver);
					receiver.registered = false;
				}
				smsListener = null;
			}
		}

		// Only running listeners have their permissions checked, and the result of the call check
		// is passed into the SMS check as its last argument.
		String[] perms = null;
		if (callListener != null) {
			String permission = Build.VERSION.SDK_INT >= 28
				? "android.permission.READ_CALL_LOG"
				: "android.permission.READ_PHONE_STATE";
			perms = App.checkPermissions(new String[]{permission,"android.permission.READ_CONTACTS"}
				, true, false, null);
		}

		if (smsListener != null) {
			perms = App.checkPermissions(new String[]{"android.permission.RECEIVE_SMS"
				, "android.permission.READ_CONTACTS"}, true, false, perms);
		}

		// Any permissions reported back are posted together as one PermissionRequest of kind 1.
		if (perms != null && perms.length != 0) {
			PermissionRequest req = new PermissionRequest(1);
			req.permissions = perms;
			App.postError(req);
		}

		App.logger.info("checkPermissions, leak=" + perms, TAG);

		if (pendingEvents == null) {
			pendingEvents = new ArrayMap<>();
		}

		// Both are registered only when their field is null, which is once per open and close
		// cycle.
		if (permissionReceiver == null) {
			permissionReceiver = new NotificationReceiver(this, 0);
			LocalBroadcastManager lb = LocalBroadcastManager.getInstance(context);
			lb.registerReceiver(permissionReceiver, new IntentFilter(NotificationListenerHelper.ACTION_RECEIVED));
		}
		if (preferenceListener == null) {
			preferenceListener = new PreferenceChangeListener(this);
			PreferenceManager.getDefaultSharedPreferences(context)
				.registerOnSharedPreferenceChangeListener(preferenceListener);
		}
		// Unregistering first leaves exactly one registration across repeated opens, because
		// LocalBroadcastManager would deliver once per registration.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(grantedPermissionsReceiver);
		LocalBroadcastManager.getInstance(context)
			.registerReceiver(grantedPermissionsReceiver
				, new IntentFilter("QbSdk.ACTION_GRANTED_PERMISSIONS"));

		// Stores the adjusted mask, not the argument; PreferenceChangeListener passes it back in
		// on reload.
		this.mask = mask2;
	}


	/**
	 * Every step checks for null or a registered flag first, so close does nothing for any part
	 * that was never set up, and calling it twice is allowed.
	 */
	@Override
	public final void close()
	{
		App.logger.debugf(TAG, "close, mask=0x%x", mask);

		Context context = App.context;
		var call = callListener;

		if (call != null) {
			App.logger.debug("[MON:CALL] stop, st=" + call.permissionRequested, "b");
			if (call.permissionRequested) {
				((TelephonyManager) App.context.getSystemService("phone"))
					.listen(call.listener, 0);
				call.permissionRequested = false;
			}
			callListener = null;
		}

		var receiver = this.smsListener;

		if (receiver != null) {
			App.logger.debug("[MON:SMS] stop, st=" + receiver.registered, "c");
			if (receiver.registered) {
				App.context.unregisterReceiver(receiver);
				receiver.registered = false;
			}
			smsListener = null;
		}

		SimpleArrayMap events = pendingEvents;
		if (events != null) {
			events.clear ();
			pendingEvents = null;
		}

		if (permissionReceiver != null) {
			LocalBroadcastManager.getInstance(context)
				.unregisterReceiver(permissionReceiver);
			permissionReceiver = null;
		}
		if (preferenceListener != null) {
			PreferenceManager.getDefaultSharedPreferences(context)
				.unregisterOnSharedPreferenceChangeListener(preferenceListener);
			preferenceListener = null;
		}

		LocalBroadcastManager.getInstance(context).unregisterReceiver(grantedPermissionsReceiver);
		// With settings null, onIncomingCall drops events; with mask 0, open(0, false) returns
		// early, so the next open must force a reload or pass a non-zero mask.
		settings = null;
		mask = 0L;
	}

	static final String TAG = "QbPhoneEventMonitor";
}
