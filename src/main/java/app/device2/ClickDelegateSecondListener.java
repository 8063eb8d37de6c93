/*
 * Same forwarding as the first click listener: any click opens the owner fragment's date picker
 * through showDatePicker.
 */
package app.device2;

import android.view.View;

public final class ClickDelegateSecondListener implements View.OnClickListener {

    public final ExportDataDialogFragment owner;

    public ClickDelegateSecondListener(ExportDataDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        ExportDataDialogFragment.showDatePicker(this.owner);
    }
}
