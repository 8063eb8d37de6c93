/*
 * Closes the given settings activity when run, serving as the action behind the finish dialog
 * button.
 */
package com.pelvador.igotugps.ui.devsettings;

public final class FinishRunnable implements Runnable {
    public final GW1SettingsActivity activity;

    @Override
    public final void run() {
        this.activity.finish();
    }

    public FinishRunnable(GW1SettingsActivity activity) {
        this.activity = activity;
    }
}
