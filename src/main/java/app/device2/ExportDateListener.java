/*
 * Receives the date picked in the export picker, stores year, zero-based month and day on the
 * export dialog, and rewrites the date text. These fields are what the export task receives when
 * the after box is checked.
 */
package app.device2;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.TextView;

import com.pelvador.igotugps.R;

public final class ExportDateListener implements DatePickerDialog.OnDateSetListener {
    public final ExportDataDialogFragment owner;

    @Override
    @SuppressLint({"DefaultLocale"})
    public final void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        ExportDataDialogFragment exportDataDialogFragment = this.owner;
        exportDataDialogFragment.year = year;
        exportDataDialogFragment.month = month;
        exportDataDialogFragment.day = dayOfMonth;
        TextView textView = this.owner.dialogView.findViewById(R.id.txtDate);
        ExportDataDialogFragment exportDataDialogFragment2 = this.owner;
        // The month is shown one-based, so a picked month of 0 is displayed as 01.
        textView.setText(String.format("%04d/%02d/%02d", new Object[]{Integer.valueOf(exportDataDialogFragment2.year), Integer.valueOf(exportDataDialogFragment2.month + 1), Integer.valueOf(exportDataDialogFragment2.day)}));
    }

    public ExportDateListener(ExportDataDialogFragment fragment) {
        this.owner = fragment;
    }
}
