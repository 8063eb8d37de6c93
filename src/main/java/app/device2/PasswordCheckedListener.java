/*
 * On each toggle of the protection checkbox, it enables or grays the password fields to match and
 * re-evaluates whether OK may be enabled.
 */
package app.device2;

import android.widget.CompoundButton;

public final class PasswordCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final PasswordDialogFragment owner;

    public PasswordCheckedListener(PasswordDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.owner.setPasswordFieldsEnabled(isChecked);
        PasswordDialogFragment.refreshConfirmButton(this.owner);
    }
}
