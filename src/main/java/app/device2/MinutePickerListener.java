/*
 * Recomputes the interval in seconds when the minute picker changes, adding the hour picker's
 * current value, and passes it to updateIntervalPickers.
 */
package app.device2;

import android.util.Log;
import android.widget.NumberPicker;

public final class MinutePickerListener implements NumberPicker.OnValueChangeListener {
    public final ScheduleRangeDialogFragment fragment;
    @Override
    public void onValueChange(NumberPicker numberPicker, int i, int i1) {
        Log.d(fragment.TAG, "numberPickerIntervalMin onValueChange old:" + i + " new:" + i1);
        // Example: minutes 45 with hour 0 gives 2700 seconds, within 0..3540, so the minute picker
        // stays shown.
        fragment.updateIntervalPickers(i1 * 60 + fragment.intervalHourPicker.getValue() * 3600);
    }

    public MinutePickerListener(ScheduleRangeDialogFragment fragment) {
        this.fragment = fragment;
    }
}
