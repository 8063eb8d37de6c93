/*
 * Marks a settings activity's pending changes as handled. It clears the stored
 * "KEY_SETTING_CHANGED" flag and the in-memory flag, then rebuilds the options menu so it reflects
 * both.
 */
package app.callback;

import android.content.SharedPreferences;

import com.pelvador.igotugps.ui.devsettings.GW1SettingsActivity;

public final class SettingsSaveTask implements Runnable
{
    public final GW1SettingsActivity activity;

    @Override
    public final void run()
    {
        GW1SettingsActivity activity = this.activity;
        SharedPreferences.Editor putBoolean = activity.m_prefs.edit().putBoolean("KEY_SETTING_CHANGED", false);
        // apply queues the disk write and returns without waiting, so run can be called on the UI
        // thread.
        putBoolean.apply();
        activity.m_settingsChanged = false;
        activity.invalidateOptionsMenu();
    }

    public SettingsSaveTask(GW1SettingsActivity activity)
    {
        this.activity = activity;
    }
}
