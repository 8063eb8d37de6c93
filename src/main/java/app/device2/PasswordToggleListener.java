/*
 * Reacts to the password checkbox of a DeviceInputDialog. It enables or greys out the password
 * fields, then re-checks whether OK may be enabled.
 */
package app.device2;

import android.widget.CompoundButton;

public final class PasswordToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final DeviceInputDialog owner;

    public PasswordToggleListener(DeviceInputDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean enable) {
        owner.setPasswordEnabled(enable);
        DeviceInputDialog.validateInput(owner);
    }
}
