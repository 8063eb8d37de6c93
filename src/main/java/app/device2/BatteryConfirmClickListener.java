/*
 * Handles the confirm press for BatteryIntervalDialog. It reads the level type, percent and
 * interval from the dialog's fields and passes them to the host's onIntervalSelected. The dialog
 * closes only when that call returns true.
 */
package app.device2;

import androidx.fragment.app.FragmentActivity;

public final class BatteryConfirmClickListener implements android.view.View.OnClickListener {

        public final ShowButtonListener owner;

        public BatteryConfirmClickListener(ShowButtonListener showButtonListener) {
            this.owner = showButtonListener;
        }


        @Override
        public final void onClick(android.view.View view) {
            FragmentActivity activity = owner.fragment.getActivity();

            // When the host is not a BatteryIntervalListener nothing runs and the dialog stays
            // open.
            if (activity instanceof BatteryIntervalDialog.BatteryIntervalListener) {
                BatteryIntervalDialog.BatteryIntervalListener listener = (BatteryIntervalDialog.BatteryIntervalListener) activity;
                int levelType = owner.fragment.levelType;
                // batteryPercent holds tens, so a picker value of 6 is reported as 60.
                int percent = owner.fragment.batteryPercent * 10;
                // Stays -1 when the interval pickers were never created, i.e. when the dialog was
                // opened with a negative interval.
                int intervalSeconds = -1;

                // compute interval
                if (!(owner.fragment.hourPicker == null || owner.fragment.minutePicker == null)) {
                    int hour = owner.fragment.hourPicker.getValue();
                    // A non-zero hour wins and the minutes are ignored, e.g. hour 2 gives 7200;
                    // with hour 0 and minute 15 the result is 900.
                    if (hour > 0) intervalSeconds = hour * 3600;
                    else intervalSeconds = owner.fragment.minutePicker.getValue() * 60;
                }

                if (listener.onIntervalSelected(levelType, percent, intervalSeconds)) {
                    owner.dialog.dismiss();
                }
            }
        }
    }
