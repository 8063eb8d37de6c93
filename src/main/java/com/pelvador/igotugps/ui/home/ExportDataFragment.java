package com.pelvador.igotugps.ui.home;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.pelvador.igotugps.R;

import app.device2.BackgroundExecutor;
import app.gps.util.AppHelper;
import log.Logger;

/**
 * The export of all data: runs ExportAllTask while it shows which device is being written and how
 * far the export is; the zip goes to the fragment that showed the dialog (ExportListener).
 */
public class ExportDataFragment extends DialogFragment implements BackgroundExecutor.ResultCallback<Object> {
    public final String TAG = "ExportDataFragment";
    public AlertDialog dialog;
    public TextView nameView;
    public ProgressBar progressBar;

    public interface ExportListener {
        void onExportStatus(String dirPath, String filePath);

        void onExportFinished();
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_export_all_data, null);
        nameView = view.findViewById(R.id.txtExportName);
        progressBar = view.findViewById(R.id.progressExport);
        dialog = new AlertDialog.Builder(requireActivity()).setTitle(R.string.str_title_export_all).setView(view).create();
        setCancelable(false);
        ExportAllTask task = new ExportAllTask(requireContext().getApplicationContext());
        task.listener = this;
        new BackgroundExecutor().execute(task, this);
        return dialog;
    }

    // ProgressUpdater: the device being exported, and the share done (0..1)
    public final void onProgress(String name, float percent) {
        nameView.setText(name);
        progressBar.setProgress((int) (percent * 100));
    }

    @Override
    public final void onResult(Object result) {
        ExportAllTask.ExportResult exportResult = (ExportAllTask.ExportResult) result;
        int errorCode = exportResult.errorCode;
        if (errorCode != 0) {
            if (errorCode == -2) {
                Logger.log("Export cancelled", TAG);
            } else {
                AppHelper.showMessageDialog(this.getContext(), "", this.getString(R.string.str_msg_export_failed), new DismissDialogTask(this));
            }
            return;
        }
        String filePath = exportResult.outputFilePath;
        String dirPath = exportResult.outputDirPath;
        Fragment parent = this.getParentFragment();
        if (parent instanceof ExportDataFragment.ExportListener) {
            ((ExportDataFragment.ExportListener) parent).onExportStatus(dirPath, filePath);
        }
        this.dialog.dismiss();
    }
}
