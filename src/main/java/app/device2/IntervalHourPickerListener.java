package app.device2;

import android.util.Log;
import android.widget.NumberPicker;

/**
 * 시 피커 값 변화 시 setIntervalSeconds(hour*3600 + minute*60) 호출.
 */
public final class IntervalHourPickerListener implements NumberPicker.OnValueChangeListener {

    public final IntervalPickerDialogFragment owner;

    public IntervalHourPickerListener(IntervalPickerDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onValueChange(NumberPicker picker, int oldValue, int newValue) {
        IntervalPickerDialogFragment fragment = this.owner;
        String tag = fragment.tag;
        Log.d(tag, "numberPickerIntervalHour onValueChange old:" + oldValue + " new:" + newValue);

        fragment.setIntervalSeconds(
                newValue * 3600 + fragment.minutePicker.getValue() * 60
        );
    }
}
