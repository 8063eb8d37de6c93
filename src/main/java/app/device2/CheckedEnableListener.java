/*
 * Reacts to the export dialog's check box: checking it calls selectHistoryMode, and the dialog's
 * positive button is enabled only while checked.
 */
package app.device2;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;

// 체크 상태에 따라 토글 뷰를 활성화한다.
public final class CheckedEnableListener implements CompoundButton.OnCheckedChangeListener {

    public final ExportDataDialogFragment owner;

    public CheckedEnableListener(ExportDataDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        ExportDataDialogFragment fragment = this.owner;

        View toggleView = fragment.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (checked) {
            fragment.selectHistoryMode();
        }
        // selectHistoryMode has already run, so the mode changes even when the positive button is
        // null.
        if (toggleView == null) {
            return;
        }
        if (checked) {
            toggleView.setEnabled(true);
        } else {
            toggleView.setEnabled(false);
        }
    }
}
