/*
 * Pushes the activity's settings to the device only when validateSettings accepts them; rejected
 * settings are never sent.
 */
package com.pelvador.igotugps.ui.devsettings;

public final class RefreshRunnable implements Runnable {
    public final GW1SettingsActivity activity;

    @Override
    public final void run() {
        GW1SettingsActivity activity = this.activity;
        if (activity.validateSettings()) {
            activity.syncSettingsToDevice();
        }
    }

    public RefreshRunnable(GW1SettingsActivity activity) {
        this.activity = activity;
    }
}
