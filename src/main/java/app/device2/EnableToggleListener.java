package app.device2;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;

/**
 * The "after date" checkbox's twin of CheckedEnableListener: checking it switches the export
 * dialog to the after-date mode; the OK button is enabled only while the box is checked.
 */
public final class EnableToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final ExportDataDialogFragment owner;

    public EnableToggleListener(ExportDataDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        if (checked) {
            this.owner.selectAfterMode();
        }
        View toggleView = this.owner.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (toggleView != null) {
            toggleView.setEnabled(checked);
        }
    }
}
