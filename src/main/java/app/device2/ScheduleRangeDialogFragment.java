/*
 * Lets the user pick the end of a half-hour time range for one weekday and, for device types 12
 * and 14, a repeat interval. onCreateDialog reads the day, bounds, default end slot, interval and
 * flags from the arguments, fills a NumberPicker whose values are slot indices shown as clock
 * labels, and wires RangePickerListener, MinutePickerListener and HourPickerListener, which write
 * back into selectedRange and the interval pickers. The OK button turns the picker state into
 * seconds and reports it with the day and range through ScheduleRangeListener; Delete and Cancel
 * report through the same interface.
 */
package app.device2;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Range;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.pelvador.igotugps.R;

public class ScheduleRangeDialogFragment extends DialogFragment {
    public final String TAG = ScheduleRangeDialogFragment.class.getSimpleName();

    /**
     * Index into dayNames, 0 for SUN through 6 for SAT; a value outside 0..6 throws when the title
     * is built.
     */
    public int dayIndex;
    public NumberPicker timePicker;
    public TextView displayTitle;
    /**
     * One label per picker value from lowerBound to upperBound, holding that slot's end time;
     * listeners index it by value minus lowerBound.
     */
    public String[] timeLabels = null;
    public boolean showDelete = false;
    public boolean showIntervalPicker = false;
    /**
     * Interval in seconds from the arguments; only used when the interval row is shown.
     */
    public int interval = 0;
    /**
     * Initial end slot; it must lie within the range bounds because it indexes timeLabels after
     * lowerBound is subtracted.
     */
    public int defaultIndex = 0;
    /**
     * This picker and intervalHourPicker are created only when the interval row is shown and stay
     * null otherwise, which the OK handler checks.
     */
    public NumberPicker intervalMinPicker;
    public NumberPicker intervalHourPicker;
    public TextView unitLabel;
    public int deviceType = 0;

    public final String[] dayNames = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};
    /**
     * Start and end slot indices with the start fixed at the lower bound; replaced by
     * RangePickerListener on every change and read by the OK button.
     */
    public Range<Integer> selectedRange;

    /**
     * Implemented by the host activity; when it is not, the buttons still close the dialog but
     * report nothing. The Cancel button calls onConfirmed.
     */
    public interface ScheduleRangeListener {
        void onRangeSelected(int idx, Range<Integer> range, int interval);
        void onDeleteRequested();
        void onConfirmed();
    }

    @Override
    @SuppressLint("DefaultLocale")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        String title = getArguments().getString("title");
        dayIndex = getArguments().getInt("day");
        showDelete = getArguments().getBoolean("showDelete");
        showIntervalPicker = getArguments().getBoolean("showIntervalPicker");
        interval = getArguments().getInt("interval");
        defaultIndex = getArguments().getInt("defIdx");
        deviceType = getArguments().getInt("deviceType");
        // Range bounds are slot indices in half-hour steps and become the picker's minimum and
        // maximum.
        int lowerBound = getArguments().getInt("range_lower");
        int upperBound = getArguments().getInt("range_upper");

        final View dialogLayout = getActivity().getLayoutInflater().inflate(
                R.layout.dialog_select_schedule_range, null);

        Button deleteButton = (Button) dialogLayout.findViewById(R.id.btn_delete);
        deleteButton.setVisibility(showDelete ? View.VISIBLE : View.GONE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentActivity activity = getActivity();
                if (activity instanceof ScheduleRangeListener) {
                    ((ScheduleRangeListener) activity).onDeleteRequested();
                }
                // The dialog closes whether or not the activity listens.
                ScheduleRangeDialogFragment.this.dismiss();
            }
        });

        // The initial end slot is defaultIndex, not upperBound.
        int upperRangeBound = defaultIndex;
        timePicker = (NumberPicker) dialogLayout.findViewById(R.id.number_picker);
        timePicker.setMinValue(lowerBound);
        timePicker.setMaxValue(upperBound);

        displayTitle = (TextView) dialogLayout.findViewById(R.id.display_title);

        timeLabels = new String[upperBound - lowerBound + 1];
        for (int i = lowerBound; i <= upperBound; ++i) {
            // Labels show the end of each slot: slot i ends at i*30+30 minutes, so slot 0 reads
            // 00:30 and slot 47 reads 24:00.
            int timeMinutes = i * 30 + 30;
            String timeLabel = String.format("%02d:%02d", timeMinutes / 60, timeMinutes % 60);
            timeLabels[i - lowerBound] = timeLabel;
        }

        // The start time uses lowerBound*30 without the extra 30, so lowerBound 2 shows 01:00 as
        // the start while its own label reads 01:30.
        displayTitle.setText(String.format("%s %02d:%02d - %s",
                dayNames[dayIndex], lowerBound * 30 / 60, lowerBound * 30 % 60,
                timeLabels[upperRangeBound - lowerBound]));

        selectedRange = new Range<Integer>(lowerBound, upperRangeBound);

        // setDisplayedValues needs one label per value from minimum to maximum, which the array
        // length upperBound - lowerBound + 1 provides.
        timePicker.setDisplayedValues(timeLabels);
        timePicker.setOnValueChangedListener(new RangePickerListener(this, lowerBound));
        // NumberPicker.setValue does not fire onValueChange, so the selectedRange set above is
        // what OK reports until the user moves the picker.
        timePicker.setValue(upperRangeBound);

        // Only device types 12 and 14 offer the interval picker
        if ((deviceType != 12 && deviceType != 14) || showIntervalPicker == false) {
            LinearLayout llIntervalRow = (LinearLayout) dialogLayout.findViewById(R.id.ll_interval);
            llIntervalRow.setVisibility(View.GONE);
        } else {
            unitLabel = (TextView) dialogLayout.findViewById(R.id.title_unit_sec);
            intervalMinPicker = (NumberPicker) dialogLayout.findViewById(R.id.number_picker_interval_min);
            intervalMinPicker.setMinValue(1);
            intervalMinPicker.setMaxValue(59);
            // The minute picker is set only for intervals up to 3540 seconds; 1800, for example,
            // selects 30, and longer intervals leave it unchanged.
            if (interval >= 0 && interval <= 3540) {
                intervalMinPicker.setValue(interval / 60);
            }

            intervalHourPicker = (NumberPicker) dialogLayout.findViewById(R.id.number_picker_interval_hour);
            intervalHourPicker.setMinValue(0);
            intervalHourPicker.setMaxValue(24);
            // Hours are set only for intervals of at least 3600; 7200 selects 2, and shorter
            // intervals keep the hour picker at 0.
            if (interval / 60 / 60 >= 1) {
                intervalHourPicker.setValue(interval / 60 / 60);
            }

            intervalMinPicker.setOnValueChangedListener(new MinutePickerListener(this));
            intervalHourPicker.setOnValueChangedListener(new HourPickerListener(this));

            // Called once with the incoming interval so the minute picker and unit label start out
            // shown or hidden to match it.
            updateIntervalPickers(interval);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(title);
        builder.setView(dialogLayout);

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FragmentActivity activity = getActivity();
                if (activity instanceof ScheduleRangeListener) {
                    ((ScheduleRangeListener) activity).onConfirmed();
                }
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Hours win over minutes: hour 2 with minute 15 yields 7200, not 8100, and hour 0
                // with minute 15 yields 900. A value of -1 means no interval was chosen.
                int selectedInterval;
                if (showIntervalPicker == true) {
                    if (intervalHourPicker != null && intervalMinPicker != null) {
                        int hourInterval = intervalHourPicker.getValue();
                        if (hourInterval > 0) {
                            selectedInterval = hourInterval * 3600;
                        } else {
                            int minInterval = intervalMinPicker.getValue();
                            selectedInterval = minInterval * 60;
                        }
                    } else
                        selectedInterval = -1;
                } else
                    selectedInterval = -1;

                FragmentActivity activity = getActivity();
                if (activity instanceof ScheduleRangeListener) {
                    ((ScheduleRangeListener) activity).onRangeSelected(dayIndex, selectedRange, selectedInterval);
                }
            }
        });

        Dialog alertDialog = builder.create();
        // Taps outside the dialog do not close it.
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    /**
     * Shows and enables the minute picker and unit label only for intervals of 0 to 3540 seconds;
     * larger values hide them with INVISIBLE, which keeps their layout space. The hour picker is
     * enabled in both cases. It needs the interval pickers and unitLabel to exist, so it is only
     * valid once the interval row has been set up.
     */
    public final void updateIntervalPickers(int interval) {
        intervalHourPicker.setEnabled(true);
        if (interval >= 0 && interval <= 3540) {
            intervalMinPicker.setEnabled(true);
            intervalMinPicker.setVisibility(View.VISIBLE);
            unitLabel.setVisibility(View.VISIBLE);
        } else {
            intervalMinPicker.setEnabled(false);
            intervalMinPicker.setVisibility(View.INVISIBLE);
            unitLabel.setVisibility(View.INVISIBLE);
        }
    }
}
