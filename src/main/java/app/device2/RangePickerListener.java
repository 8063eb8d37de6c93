/*
 * Tracks the end of the schedule range as the time picker moves: it rewrites the title as day,
 * start time and chosen end label, and stores the range from the fixed lower bound to the new
 * picker value in the fragment.
 */
package app.device2;

import android.util.Log;
import android.util.Range;
import android.widget.NumberPicker;
import android.widget.TextView;

public final class RangePickerListener implements NumberPicker.OnValueChangeListener {
    public final ScheduleRangeDialogFragment fragment;
    public final int lowerBound;
    @Override
    public void onValueChange(NumberPicker numberPicker, int i, int i1) {
        Log.d(fragment.TAG, "onValueChange old:" + i + " new:" + i1);
        // Each slot is 30 minutes: lowerBound 3 gives start 01:30, and labels are indexed from
        // lowerBound, so value 5 reads timeLabels[2], which is 03:00.
        fragment.displayTitle.setText(String.format("%s %02d:%02d - %s",
                fragment.dayNames[fragment.dayIndex], lowerBound * 30 / 60, lowerBound * 30 % 60,
                fragment.timeLabels[i1 - lowerBound]));

        fragment.selectedRange = new Range<Integer>(lowerBound, i1);
    }

    public RangePickerListener(ScheduleRangeDialogFragment fragment, int lowerBound) {
        this.fragment = fragment;
        this.lowerBound = lowerBound;
    }
}
