/*
 * Turns an hour picker change into seconds: new hour times 3600 plus the minute picker's current
 * value times 60, sent to updateIntervalViews after logging. Hour 2 and minute 30 give 7200 + 1800
 * = 9000.
 */
package app.device2;

import android.util.Log;
import android.widget.NumberPicker;

/**
 * 시 피커 값 변화 시 setIntervalSeconds(hour*3600 + minute*60) 호출.
 */
public final class IntervalHourPickerListener implements NumberPicker.OnValueChangeListener {

    public final BatteryIntervalDialog owner;

    public IntervalHourPickerListener(BatteryIntervalDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onValueChange(NumberPicker picker, int oldValue, int newValue) {
        BatteryIntervalDialog fragment = this.owner;
        String tag = fragment.TAG;
        Log.d(tag, "numberPickerIntervalHour onValueChange old:" + oldValue + " new:" + newValue);

        fragment.updateIntervalViews(
                newValue * 3600 + fragment.minutePicker.getValue() * 60
        );
    }
}
