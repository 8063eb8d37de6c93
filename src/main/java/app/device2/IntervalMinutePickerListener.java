/*
 * Minute picker counterpart: logs the change, then sends hour times 3600 plus the new minute times
 * 60 to updateIntervalViews. Hour 1 and minute 15 give 4500 seconds.
 */
package app.device2;

import android.util.Log;
import android.widget.NumberPicker;

/**
 * 분 피커 값 변화 시 setIntervalSeconds(hour*3600 + minute*60) 호출.
 */
public final class IntervalMinutePickerListener implements NumberPicker.OnValueChangeListener {

    public final BatteryIntervalDialog owner;

    public IntervalMinutePickerListener(BatteryIntervalDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onValueChange(NumberPicker picker, int oldValue, int newValue) {
        BatteryIntervalDialog fragment = this.owner;
        String tag = fragment.TAG;
        Log.d(tag, "numberPickerIntervalMin onValueChange old:" + oldValue + " new:" + newValue);

        // 시간 피커 값은 피커에서 현재 값 읽기
        fragment.updateIntervalViews(
                fragment.hourPicker.getValue() * 3600 + newValue * 60
        );
    }
}
