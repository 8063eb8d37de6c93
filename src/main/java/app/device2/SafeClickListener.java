/*
 * Forwards clicks to ConnectDialogFragment.handleSafeClick and catches any Exception it throws, so
 * a failure there ends the click callback without propagating.
 */
package app.device2;

import log.Logger;

import android.view.View;

public final class SafeClickListener implements android.view.View.OnClickListener {

    public final ConnectDialogFragment settingsFragment;

    public SafeClickListener(ConnectDialogFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }


    public final void onClick(View v) {
        try {
            ConnectDialogFragment.handleSafeClick(settingsFragment);
        } catch (Exception e) {
            Logger.error("e: ", e, "e");
        }
    }
}
