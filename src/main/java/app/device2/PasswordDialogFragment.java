/*
 * A dialog for turning password protection on or off and entering the password twice. The checkbox
 * enables the two fields through PasswordCheckedListener, and each edit or toggle calls
 * refreshConfirmButton, which keeps OK disabled until the choice is valid. OK is wired in
 * DialogShowListener.onShow and handled by ConfirmClickListener, while cancel calls onDismissed on
 * each PasswordListener among the activity and parent fragment. The "password" and "enable"
 * arguments set the starting state.
 */
package app.device2;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelvador.igotugps.R;

public class PasswordDialogFragment extends DialogFragment {
    public static final int DEFAULT_INDEX = 0;
    public View rootView;
    public AlertDialog dialog;

    /**
     * One watcher is shared by both fields, so editing either field re-evaluates the OK button;
     * only afterTextChanged does any work.
     */
    public final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            refreshConfirmButton(PasswordDialogFragment.this);
        }
    };

    /**
     * Switches both labels between the title and gray colors and enables or disables both inputs;
     * text already in the fields is left as it is.
     */
    public final void setPasswordFieldsEnabled(boolean enabled) {
        ((TextView) this.rootView.findViewById(R.id.txtEnterPassword)).setTextColor(this.getContext().getColor(enabled ? R.color.common_title_color : R.color.common_gray));
        ((TextView) this.rootView.findViewById(R.id.txtConfirmPassword)).setTextColor(this.getContext().getColor(enabled ? R.color.common_title_color : R.color.common_gray));
        ((EditText) this.rootView.findViewById(R.id.editPassword)).setEnabled(enabled);
        ((EditText) this.rootView.findViewById(R.id.editConfirmPassword)).setEnabled(enabled);
    }

    // The confirm button is only enabled when protection is off or both entries match and are non-empty.
    public static void refreshConfirmButton(PasswordDialogFragment fragment) {
        // The dialog is null while onCreateDialog is still running, so the calls triggered there
        // by setChecked and setText do nothing.
        AlertDialog currentDialog = fragment.dialog;
        if (currentDialog != null) {
            View confirmButton = currentDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // Disabled first and enabled only at the end, so every early return leaves OK
            // disabled. Example: checked with "abc" and "abc" enables it; "abc" and "abd", or an
            // empty field, leaves it disabled; unchecked enables it whatever the fields hold.
            confirmButton.setEnabled(false);
            boolean enabled = ((CheckBox) fragment.rootView.findViewById(R.id.checkBoxEnablePassword)).isChecked();
            if (enabled) {
                EditText editPassword = fragment.rootView.findViewById(R.id.editPassword);
                EditText editConfirm = fragment.rootView.findViewById(R.id.editConfirmPassword);
                String pwd = String.valueOf(editPassword.getText());
                String confirm = String.valueOf(editConfirm.getText());
                if (TextUtils.isEmpty(pwd) || TextUtils.isEmpty(confirm) || !pwd.equals(confirm)) {
                    return;
                }
            }
            confirmButton.setEnabled(true);
        }

    }

    @Override
    @SuppressLint("DefaultLocale")
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        this.rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_gw1_common_pwd_input, null);
        Bundle arguments = this.getArguments();
        String password = arguments.getString("password");
        // getBoolean yields false when "enable" is missing, so protection then starts off.
        boolean enabled = arguments.getBoolean("enable");
        View view = this.rootView;
        CheckBox enableCheckBox = view.findViewById(R.id.checkBoxEnablePassword);
        // The listener is attached before setChecked, so a change of state triggers it. A
        // CompoundButton notifies only when its state changes, which is why the disabled branch
        // below calls setPasswordFieldsEnabled itself.
        enableCheckBox.setOnCheckedChangeListener(new PasswordCheckedListener(this));
        enableCheckBox.setChecked(enabled);
        view = view.findViewById(R.id.editPassword);
        EditText editPassword = (EditText) view;
        view = this.rootView.findViewById(R.id.editConfirmPassword);
        EditText editConfirm = (EditText) view;
        editPassword.addTextChangedListener(this.textWatcher);
        editConfirm.addTextChangedListener(this.textWatcher);
        if (!enabled) {
            this.setPasswordFieldsEnabled(false);
        } else {
            ((CheckBox) this.rootView.findViewById(R.id.checkBoxEnablePassword)).setChecked(enabled);
            // Both fields get the same stored value, so they match and OK can be enabled at once.
            // This is also the value ConfirmClickListener compares against before hashing.
            editPassword.setText(password);
            editConfirm.setText(password);
        }

        view = this.rootView;
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setView(view);
        // Cancel reports onDismissed to each listener among the activity and parent fragment, and
        // the AlertDialog's own button handling closes the dialog.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FragmentActivity activity = getActivity();
                if (activity instanceof PasswordListener) {
                    PasswordListener listener = (PasswordListener) activity;
                    listener.onDismissed();
                }

                Fragment fragmentParent = getParentFragment();
                if (fragmentParent instanceof PasswordListener) {
                    PasswordListener listener = (PasswordListener) fragmentParent;
                    listener.onDismissed();
                }

            }
        });
        // A do-nothing listener; DialogShowListener installs the real OK handling when the dialog
        // is shown.
        builder.setPositiveButton(android.R.string.ok, new EmptyClickListener());
        AlertDialog alertDialog = builder.create();
        // Touches outside the dialog no longer close it; this call does not change what the back
        // key does.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnShowListener(new DialogShowListener(this, alertDialog));
        this.dialog = alertDialog;
        return alertDialog;
    }

    /**
     * onPasswordConfirmed receives either the empty string with false, or the stored or CRC string
     * with true, as built by ConfirmClickListener.
     */
    public interface PasswordListener {
        void onDismissed();
        void onPasswordConfirmed(String password, boolean enabled);
    }
}
