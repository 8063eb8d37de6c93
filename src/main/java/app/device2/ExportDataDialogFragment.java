/*
 * Dialog for exporting a device's stored data, either as its whole history or from a chosen date
 * onward. onCreateDialog reads the device from the JSON "device" argument. When the dialog is
 * shown, it loads the last export date saved for that device, wires the mode checkboxes and date
 * views, and gives the OK button a handler that runs a Gw1ExportTask on a BackgroundExecutor.
 * onResult then hides the progress dialog and either shows a failure message or passes the folder
 * and file paths to the parent fragment.
 */
package app.device2;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.pelvador.igotugps.R;
import com.pelvador.igotugps.ui.home.Gw1ExportTask;

import app.gps.util.AppHelper;
import app.device.DeviceInfo;
import log.Logger;
import device.store.DeviceRepository2;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ExportDataDialogFragment extends DialogFragment implements BackgroundExecutor.ResultCallback<Object> {
    /**
     * Kept so the dialog can be closed from onResult and from ExportDismissRunnable.
     */
    public AlertDialog dialog;
    public View dialogView;
    public DeviceInfo device;
    /**
     * year, month and day hold the chosen date; month is zero-based, as from Date.getMonth and
     * DatePicker. ExportDateListener updates them too.
     */
    public int day;
    public int month;
    /**
     * Created on first show and set to null when hidden, so each later show builds a fresh one.
     */
    public ProgressDialog progressDialog;
    public final String tag = ExportDataDialogFragment.class.getSimpleName();
    public int year;

    /**
     * Optional contract for the parent fragment; each call below first checks that the parent
     * implements it. onExportReady receives the folder path first and the file path second.
     */
    public interface ExportCallback {
        void onExportConfirmed();

        void onExportDismissed();

        void onExportReady(String str, String str2);
    }

    @Override
    @SuppressLint({"DefaultLocale"})
    public final Dialog onCreateDialog(Bundle bundle) {
        super.onCreateDialog(bundle);
        this.dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_gw1_export_data, null);
        // The arguments must hold a "device" JSON string; it is parsed again each time the dialog
        // is built.
        this.device = DeviceInfo.fromJson(getArguments().getString("device"));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(this.dialogView);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // Cancel notifies the parent fragment rather than the hosting activity.
                Fragment target = ExportDataDialogFragment.this.getParentFragment();
                if (target instanceof ExportCallback) {
                    ((ExportCallback) target).onExportDismissed();
                }
            }
        });
        // A listener is needed here so the positive button exists; its real handler is set in
        // onShow.
        builder.setPositiveButton(android.R.string.ok, new NoOpClickListener());
        final AlertDialog alertDialog = builder.create();
        // Touches outside do not close the dialog, so an export cannot be dropped by a stray tap.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public final void onShow(DialogInterface dialogInterface) {
                TextView textView = ExportDataDialogFragment.this.dialogView.findViewById(R.id.txtDate);
                // The current time is the fallback if the stored date cannot be parsed.
                Date date = new Date(System.currentTimeMillis());
                DeviceRepository2 repository = DeviceRepository2.getInstance(ExportDataDialogFragment.this.getContext());
                String uniqueId = ExportDataDialogFragment.this.device.uniqueId;
                // Each device has its own preferences file, named by its uniqueId; a fixed default
                // date is used when nothing has been saved yet.
                String str = repository.context.getSharedPreferences(uniqueId, Context.MODE_PRIVATE).getString("KEY_LAST_EXPORT_DATE_GW1", "2023/01/01");
                if (str != null) {
                    try {
                        // The stored text uses the same yyyy/MM/dd layout that the date view
                        // shows.
                        date = new SimpleDateFormat("yyyy/MM/dd").parse(str);
                    } catch (Exception e) {
                        String message = "initView: " + e.getMessage();
                        String logTag = ExportDataDialogFragment.this.tag;
                        Logger logger = Logger.instance;
                        Logger.Level logLevel = Logger.Level.ERROR;
                        // Writes only when logging is on, holding the writer's lock so concurrent
                        // log lines do not interleave.
                        if (logger.enabled) {
                            Logger writer = logger.writer;
                            synchronized (writer) {
                                writer.write(System.currentTimeMillis(), android.os.Process.myTid(), logLevel, logTag, message, null);
                            }
                        }
                    }
                }
                // Date.getYear counts from 1900 and getMonth is zero-based, so a stored month of
                // 03 yields month 2, which is shown again as 03.
                ExportDataDialogFragment.this.year = date.getYear() + 1900;
                ExportDataDialogFragment.this.month = date.getMonth();
                ExportDataDialogFragment.this.day = date.getDate();
                textView.setText(String.format("%04d/%02d/%02d", new Object[]{Integer.valueOf(ExportDataDialogFragment.this.year), Integer.valueOf(ExportDataDialogFragment.this.month + 1), Integer.valueOf(ExportDataDialogFragment.this.day)}));
                textView.setOnClickListener(new ClickDelegateListener(ExportDataDialogFragment.this));
                ((TextView) ExportDataDialogFragment.this.dialogView.findViewById(R.id.txtDateAfter)).setOnClickListener(new ClickDelegateSecondListener(ExportDataDialogFragment.this));
                CheckBox checkBox = ExportDataDialogFragment.this.dialogView.findViewById(R.id.checkBoxHistory);
                // The checked states are set before the listeners are attached, so this initial
                // setup triggers no callbacks.
                checkBox.setChecked(true);
                checkBox.setOnCheckedChangeListener(new CheckedEnableListener(ExportDataDialogFragment.this));
                CheckBox checkBox2 = ExportDataDialogFragment.this.dialogView.findViewById(R.id.checkBoxAfter);
                checkBox2.setChecked(false);
                checkBox2.setOnCheckedChangeListener(new EnableToggleListener(ExportDataDialogFragment.this));
                // The after box is already unchecked here, so this call only applies the
                // history-mode colors.
                ExportDataDialogFragment.this.selectHistoryMode();
                // Replacing the button's own listener keeps the dialog open while the export runs;
                // it closes only in onResult or on the failure path.
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        // The progress dialog cannot be cancelled, which blocks a second export
                        // until the result arrives.
                        ExportDataDialogFragment.this.setProgressVisible(true);
                        CheckBox checkBox = ExportDataDialogFragment.this.dialogView.findViewById(R.id.checkBoxAfter);
                        BackgroundExecutor executor = new BackgroundExecutor();
                        // Without "after" selected, -1 requests the whole history
                        boolean afterChecked = checkBox.isChecked();
                        // This fragment is the result callback, so the task's ExportResult arrives
                        // in onResult.
                        executor.execute(new Gw1ExportTask(ExportDataDialogFragment.this.getContext(), ExportDataDialogFragment.this.device, afterChecked ? ExportDataDialogFragment.this.year : -1, afterChecked ? ExportDataDialogFragment.this.month : -1, afterChecked ? ExportDataDialogFragment.this.day : -1), ExportDataDialogFragment.this);
                    }
                });
            }
        });
        this.dialog = alertDialog;
        return alertDialog;
    }

    // the export's end: the archive goes to the fragment that
    // showed the dialog
    @Override
    public final void onResult(Object result) {
        // The result is expected to be a Gw1ExportTask.ExportResult; any other type fails at this
        // cast.
        Gw1ExportTask.ExportResult exportResult = (Gw1ExportTask.ExportResult) result;
        this.setProgressVisible(false);
        int errorCode = exportResult.errorCode;
        // Any nonzero error code shows the failure message; its runnable informs the parent and
        // closes this dialog.
        if (errorCode != 0) {
            AppHelper.showMessageDialog(this.getContext(), "", this.getString(R.string.str_msg_export_failed), new ExportDismissRunnable(this));
            return;
        }
        String filePath = exportResult.outputFilePath;
        String folderPath = exportResult.folderPath;
        androidx.fragment.app.Fragment parent = this.getParentFragment();
        if (parent instanceof ExportDataDialogFragment.ExportCallback) {
            ((ExportDataDialogFragment.ExportCallback) parent).onExportReady(folderPath, filePath);
        }
        // On success the dialog is closed only after the parent has received the paths.
        this.dialog.dismiss();
    }

    /**
     * Switches to after mode, then opens a picker seeded with the stored date and capped at today.
     * It formats the fields and parses them back, and if parsing throws, no picker is shown.
     */
    public static void showDatePicker(ExportDataDialogFragment exportDataFragment) {
        exportDataFragment.selectAfterMode();
        // The month is shifted back to one-based, because the text is parsed as a calendar date.
        String date = String.format("%4d-%02d-%02dT00:00:00Z", new Object[]{Integer.valueOf(exportDataFragment.year), Integer.valueOf(exportDataFragment.month + 1), Integer.valueOf(exportDataFragment.day)});
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        try {
            Date d = simpleDateFormat.parse(date);
            String str = exportDataFragment.tag;
            Logger.debug("date: " + d, str);
            DatePickerDialog dialog2 = new DatePickerDialog(exportDataFragment.getActivity(), new ExportDateListener(exportDataFragment), d.getYear() + 1900, d.getMonth(), d.getDate());
            dialog2.getDatePicker().setMaxDate(System.currentTimeMillis());
            dialog2.show();
        } catch (Exception e) {
        }
    }

    /**
     * Greys out both date views and unchecks the after box. It does not check the history box
     * itself.
     */
    public final void selectHistoryMode() {
        ((CheckBox) this.dialogView.findViewById(R.id.checkBoxHistory)).setTextColor(requireContext().getColor(R.color.common_title_color));
        ((CheckBox) this.dialogView.findViewById(R.id.checkBoxAfter)).setChecked(false);
        ((TextView) this.dialogView.findViewById(R.id.txtDate)).setTextColor(requireContext().getColor(R.color.common_gray));
        ((TextView) this.dialogView.findViewById(R.id.txtDateAfter)).setTextColor(requireContext().getColor(R.color.common_gray));
    }

    /**
     * Checks the after box, unchecks the history box and highlights the date view, so exactly one
     * mode appears active.
     */
    public final void selectAfterMode() {
        ((CheckBox) this.dialogView.findViewById(R.id.checkBoxAfter)).setChecked(true);
        ((CheckBox) this.dialogView.findViewById(R.id.checkBoxHistory)).setChecked(false);
        ((CheckBox) this.dialogView.findViewById(R.id.checkBoxHistory)).setTextColor(requireContext().getColor(R.color.common_gray));
        ((TextView) this.dialogView.findViewById(R.id.txtDate)).setTextColor(requireContext().getColor(R.color.blue_primary));
        ((TextView) this.dialogView.findViewById(R.id.txtDateAfter)).setTextColor(requireContext().getColor(R.color.common_title_color));
    }

    public final void setProgressVisible(boolean isVisible) {
        if (isVisible) {
            if (this.progressDialog == null) {
                this.progressDialog = new ProgressDialog(getActivity());
            }
            this.progressDialog.setCancelable(false);
            // A non-cancelable dialog keeps the back key from hiding it while the export runs.
            this.progressDialog.show();
        } else {
            ProgressDialog progressDialog2 = this.progressDialog;
            if (progressDialog2 != null) {
                progressDialog2.dismiss();
            }
            this.progressDialog = null;
        }
    }
}
