/*
 * Handles the password dialog's OK button. It reads whether protection is checked, builds the
 * value to report from the entered text, and passes it to each PasswordListener among the host
 * activity and parent fragment before closing the dialog. DialogShowListener installs it on the
 * button when the dialog is shown.
 */
package app.device2;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.dfu.TrackerSettings;

import com.pelvador.igotugps.R;

public final class ConfirmClickListener implements View.OnClickListener {
    public final DialogShowListener owner;

    public ConfirmClickListener(DialogShowListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        boolean isChecked = ((CheckBox) this.owner.fragment.
                rootView.findViewById(R.id.checkBoxEnablePassword)).
                isChecked();
        PasswordDialogFragment fragment = this.owner.fragment;
        EditText editPassword = fragment.rootView.
                findViewById(R.id.editPassword);
        // With protection unchecked, the reported value stays the empty string and the flag is
        // false, whatever the text fields hold.
        String result = "";
        if (isChecked) {
            // Only the CRC of the entered text is passed on, never the plain password. A reopened
            // dialog shows the stored CRC; left unchanged, it is kept and not hashed again.
            String typed = String.valueOf(editPassword.getText());
            String stored = fragment.getArguments().getString("password");
            // Example: a stored argument "12345" and typed "12345" reports "12345" unchanged,
            // while any other typed text reports the string form of its CRC.
            result = typed.equals(stored) ? stored : String.valueOf(
                    TrackerSettings.Secret.crcOf(typed));
        }

        FragmentActivity activity = fragment.getActivity();
        // The activity and the parent fragment are checked separately, so if both implement
        // PasswordListener, both are notified, activity first.
        if (activity instanceof PasswordDialogFragment.PasswordListener) {
            PasswordDialogFragment.PasswordListener listener =
                    (PasswordDialogFragment.PasswordListener) activity;
            listener.onPasswordConfirmed(result, isChecked);
        }
        Fragment
                parentFragment = fragment.getParentFragment();
        if (parentFragment instanceof PasswordDialogFragment.PasswordListener) {
            PasswordDialogFragment.PasswordListener listener =
                    (PasswordDialogFragment.PasswordListener) parentFragment;
            listener.onPasswordConfirmed(result, isChecked);
        }
        // Dismissal is explicit because a listener set directly on the button stops AlertDialog
        // from closing the dialog on its own.
        this.owner.dialog.dismiss();
    }
}
