/*
 * Reloads the monitor whenever the stored notification settings key changes, reopening it with its
 * current mask.
 */
package notification;

import android.content.SharedPreferences;

import sdk.App;

public final class PreferenceChangeListener
	implements android.content.SharedPreferences.OnSharedPreferenceChangeListener
{
	public final PhoneEventMonitor monitor;

	@Override
	public final void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		PhoneEventMonitor m = monitor;

		if (".QbAppNotificationSettings".equals(key)) {
			App.logger.info("onPreferencesChanged", PhoneEventMonitor.TAG);
			// Forcing bypasses the unchanged-mask early return, so the JSON is read again from
			// preferences.
			m.open(m.mask, true);
		}
	}

	public PreferenceChangeListener(PhoneEventMonitor monitor) {
		this.monitor = monitor;
	}
}
