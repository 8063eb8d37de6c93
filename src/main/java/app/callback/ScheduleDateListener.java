/*
 * Receives the date picked in a date dialog, copies year, month and day into public fields of the
 * given ScheduleActivity, and shows the date on its btn_date button as year/month/day.
 */
package app.callback;

import android.app.DatePickerDialog;
import android.widget.Button;
import android.widget.DatePicker;

import com.pelvador.igotugps.R;
import com.pelvador.igotugps.ui.devsettings.ScheduleActivity;

public final class ScheduleDateListener implements DatePickerDialog.OnDateSetListener {
    public final ScheduleActivity scheduleActivity;

    public ScheduleDateListener(ScheduleActivity activity) {
        scheduleActivity = activity;
    }

    @Override
    public final void onDateSet(DatePicker view, int year, int month,
                                int dayOfMonth) {
        scheduleActivity.year = year;
        scheduleActivity.month = month;
        scheduleActivity.dayOfMonth = dayOfMonth;
        Button btnDate = scheduleActivity.findViewById(R.id.btn_date);
        // DatePicker months are zero-based, so 1 is added for display, e.g. month 0 shows as 01.
        btnDate.setText(String.format("%04d/%02d/%02d", scheduleActivity.year, scheduleActivity.month + 1, scheduleActivity.dayOfMonth));
    }
}
