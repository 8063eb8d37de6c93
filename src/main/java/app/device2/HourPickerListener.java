/*
 * Recomputes the total interval in seconds when the hour picker changes, combining the new hour
 * with the minute picker's current value, and passes it to updateIntervalPickers.
 */
package app.device2;

import android.util.Log;
import android.widget.NumberPicker;

public final class HourPickerListener implements NumberPicker.OnValueChangeListener {
    public final ScheduleRangeDialogFragment fragment;
    @Override
    public void onValueChange(NumberPicker numberPicker, int i, int i1) {
        Log.d(fragment.TAG, "numberPickerIntervalHour onValueChange old:" + i + " new:" + i1);
        // Example: new hour 1 with minutes 30 gives 3600 + 1800 = 5400 seconds, above 3540, so the
        // minute picker is hidden.
        fragment.updateIntervalPickers(i1 * 3600 + fragment.intervalMinPicker.getValue() * 60);
    }

    public HourPickerListener(ScheduleRangeDialogFragment fragment) {
        this.fragment = fragment;
    }
}
