/*
 * Runnable that finishes the given SettingsActivity when run, such as the task
 * FinishAndDismissListener takes.
 */
package com.pelvador.igotugps.ui.devsettings;

public class SettingsActivity$FinishTask implements Runnable {
    public final SettingsActivity activity;

    public SettingsActivity$FinishTask(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.finish();
    }
}
