/*
 * Dialog for adding or editing a tracker entry. It fills a form from a DeviceInfo2 JSON argument
 * and keeps OK enabled only while validateInput accepts the nickname, Bluetooth address and
 * optional passwords. On OK it builds a DeviceInfo2 and hands it to a DeviceDialogListener, which
 * is the target fragment when that implements the interface and otherwise the host activity; with
 * neither, the result is dropped. Each text change and each checkbox toggle re-runs validateInput,
 * which does nothing until onCreateDialog has stored the AlertDialog. Passwords are saved as CRC
 * strings, and only G2S and G6S addresses are accepted.
 */
package app.device2;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.device.DeviceInfo2;
import app.dfu.TrackerSettings;
import app.gps.util.AppHelper;
import ble.DeviceModel;
import ble.DeviceProfiles;
import com.pelvador.igotugps.R;

import java.util.Locale;

public class DeviceInputDialog extends DialogFragment {
    public static final int DEFAULT_CODE = 0;
    /**
     * Inflated form; every handler looks its widgets up from here by id.
     */
    public View rootView;
    /**
     * Entry being edited, parsed from the connectDevice argument. It is null when adding, which
     * hides Delete and makes OK create a new DeviceInfo2.
     */
    public DeviceInfo2 device;
    /**
     * Set at the end of onCreateDialog; validateInput returns early while it is null.
     */
    public AlertDialog dialog;
    /**
     * Shared by all four text fields so that any edit re-evaluates the OK button.
     */
    public final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
        @Override
        public final void afterTextChanged(Editable s) {
            validateInput(DeviceInputDialog.this);
        }
    };
    /**
     * Receives the dialog's outcome; implemented by the target fragment or, failing that, the host
     * activity.
     */
    public interface DeviceDialogListener {
        void onCancelled();
        void deleteDevice(DeviceInfo2 device2);

        /**
         * The returned flag is ignored here; the dialog is dismissed after the call either way.
         */
        boolean saveDevice(DeviceInfo2 device2);
    }

    @Override
    @SuppressLint("DefaultLocale")
    public Dialog onCreateDialog(Bundle bundle) {
        super.onCreateDialog(bundle);
        rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_gw1_input_device, null);

        // A missing or empty argument leaves device null, so the dialog opens in add mode.
        String deviceJson = getArguments().getString("connectDevice");
        if (!TextUtils.isEmpty(deviceJson)) {
            device = DeviceInfo2.fromJson(deviceJson);
        }

        final DeviceInfo2 source = device;
        final View content = rootView;

        final CheckBox enablePassCheck = content.findViewById(R.id.checkBoxEnablePassword);

        // Toggling the checkbox greys out or enables the password fields and re-validates.
        enablePassCheck.setOnCheckedChangeListener(new PasswordToggleListener(this));

        EditText nickNameEdit = content.findViewById(R.id.editNickName);
        EditText btAdtEdit = content.findViewById(R.id.editBtAddress);
        EditText passwordEdit = content.findViewById(R.id.editPassword);
        EditText confirmPwEdit = content.findViewById(R.id.editConfirmPassword);

        // Watchers are attached before prefilling, so the setText calls below trigger
        // validateInput, which returns at once because dialog is still null.
        final TextWatcher watcher = this.textWatcher;
        nickNameEdit.addTextChangedListener(watcher);
        btAdtEdit.addTextChangedListener(watcher);
        passwordEdit.addTextChangedListener(watcher);
        confirmPwEdit.addTextChangedListener(watcher);
        if (source == null) {
            // A new entry starts with the password fields disabled.
            setPasswordEnabled(false);
        } else {
            enablePassCheck.setChecked(source.enablePassword);
            nickNameEdit.setText(source.getDisplayName());
            btAdtEdit.setText(source.btAddress);
            // Password fields receive the stored values unchanged; values saved by this dialog are
            // CRC strings, not the typed text.
            passwordEdit.setText(source.password);
            confirmPwEdit.setText(source.confirmPassword);
        }

        final Button deleteBtn = rootView.findViewById(R.id.btn_delete);
        // Delete is offered only when editing an existing entry.
        deleteBtn.setVisibility(this.device != null ? View.VISIBLE : View.GONE);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                DeviceDialogListener listener;
                DeviceInputDialog fragment = DeviceInputDialog.this;
                Object target = fragment.getTargetFragment();
                // The assignment inside the condition switches target to the activity when the
                // target fragment is not a listener. If neither is a listener, nothing is deleted,
                // but the dialog still closes.
                if (target instanceof DeviceDialogListener || (target = fragment.getActivity()) instanceof DeviceDialogListener) {
                    listener = (DeviceDialogListener) target;
                    listener.deleteDevice(fragment.device);
                }
                fragment.dialog.dismiss();
            }
        });

        AlertDialog.Builder dialogBuilder;
        final AlertDialog dialog;

        dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(content);
        // Cancel uses the same listener lookup as Delete: target fragment first, then activity.
        dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                final DeviceDialogListener listener;
                final Fragment target = DeviceInputDialog.this.getTargetFragment();
                if (target instanceof DeviceDialogListener) {
                    listener = ((DeviceDialogListener)target);
                    listener.onCancelled();
                } else {
                    final FragmentActivity activity = DeviceInputDialog.this.getActivity();
                    if (activity instanceof DeviceDialogListener) {
                        listener = ((DeviceDialogListener) activity);
                        listener.onCancelled();
                    }
                }
            }
        });
        // The empty handler only creates the button; its real listener is installed in onShow so
        // that invalid input does not close the dialog.
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        (dialog = dialogBuilder.create()).setCanceledOnTouchOutside(false);
        // getButton returns the OK button only once the dialog is shown, so both the initial
        // validation and the click override wait for onShow.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public final void onShow(DialogInterface dialogInterface) {
                DeviceInputDialog.validateInput(DeviceInputDialog.this);
                final View okButton = (dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                // Replacing the button's own listener stops AlertDialog from dismissing
                // automatically; the code below calls dismiss only after a successful build.
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        DeviceInfo2 deviceResult = null;
                        int devType = -1;
                        DeviceInputDialog fragment;
                        boolean valid = true;
                        fragment = DeviceInputDialog.this;

                        // Mismatched passwords show a message and set valid to false, so
                        // deviceResult stays null and the dialog remains open for correction.
                        if (((CheckBox)fragment.rootView
                                 .findViewById(R.id.checkBoxEnablePassword)).isChecked()) {
                            final EditText pwEdit =
                                    (EditText) fragment.rootView.findViewById(R.id.editPassword);
                            final EditText confirmEdit =
                                    (EditText) fragment.rootView.findViewById(
                                            R.id.editConfirmPassword);
                            if (!pwEdit.getText().toString().equals(
                                    confirmEdit.getText().toString()
                            )) {
                                AppHelper.showConfirmDialog(
                                        fragment.getContext(),
                                        "", fragment.getString(R.string.str_msg_pwd_not_match),
                                        new NoOpRunnable(), new NoOpRunnable2()
                                );
                                valid = false;
                            }
                        }
                        if (valid) {
                            String btAddress = ((EditText) fragment.rootView.findViewById(
                                            R.id.editBtAddress))
                                    .getText().toString();

                            // The model is resolved from the typed address alone; a null profile
                            // counts as unsupported.
                            DeviceProfiles.DeviceProfile profile =
                                    DeviceProfiles.findProfile(null, btAddress);
                            DeviceModel type = profile != null ? profile.model : null;
                            // device type codes stored for the supported models
                            if (type == DeviceModel.G2S) {
                                devType = 12;
                            }
                            else if (type == DeviceModel.G6S) {
                                devType = 14;
                            }
                            else {
                                // Any other model, or no match at all, shows the not-supported
                                // message; devType stays -1, nothing is saved and the dialog stays
                                // open.
                                devType = -1;
                                AppHelper.showConfirmDialog(
                                        fragment.getContext(),
                                        "", fragment.getString(R.string.str_msg_not_support),
                                        new NoOpRunnable3(),
                                        new NoOpRunnable4()
                                );
                            }
                            if (devType != -1) {
                                EditText nickNameEdit = fragment.rootView.findViewById(R.id.editNickName);
                                EditText btAdtEdit = fragment.rootView.findViewById(R.id.editBtAddress);
                                EditText passwordEdit = fragment.rootView.findViewById(R.id.editPassword);
                                EditText confirmPasswordEdit = fragment.rootView.findViewById(R.id.editConfirmPassword);
                                CheckBox enablePasswordCheckBox = fragment.rootView.findViewById(R.id.checkBoxEnablePassword);
                                // When editing, the parsed device object is changed in place; in
                                // add mode a fresh DeviceInfo2 is filled instead.
                                deviceResult = fragment.device;
                                if (deviceResult == null) {
                                    deviceResult = new DeviceInfo2();
                                }
                                deviceResult.nickName = nickNameEdit.getText().toString();
                                // The address is upper-cased with Locale.ROOT so the stored form
                                // does not depend on the user's locale.
                                deviceResult.btAddress = btAdtEdit.getText().toString().toUpperCase(Locale.ROOT);
                                deviceResult.devType = devType;
                                // Turning passwords off clears both stored values.
                                if (!enablePasswordCheckBox.isChecked()) {
                                    deviceResult.password = "";
                                    deviceResult.confirmPassword = "";
                                } else if (!TextUtils.isEmpty(passwordEdit.getText().toString()) && !TextUtils.isEmpty(confirmPasswordEdit.getText().toString())
                                        && !(passwordEdit.getText().toString().equals(deviceResult.password) && confirmPasswordEdit.getText().toString().equals(deviceResult.confirmPassword))) {
                                    // Reached only when both fields are non-empty and differ from
                                    // the stored pair. Prefilled CRC strings left untouched are
                                    // therefore kept as they are, and a stored CRC is never hashed
                                    // a second time.
                                    String password = passwordEdit.getText().toString();
                                    String confirmPassword = confirmPasswordEdit.getText().toString();
                                    confirmPassword = String.valueOf(TrackerSettings.Secret.crcOf(confirmPassword));
                                    password = String.valueOf(TrackerSettings.Secret.crcOf(password));
                                    // password receives the CRC of the confirm text and
                                    // confirmPassword the CRC of the password text. The equality
                                    // check above makes both texts the same, so both fields end up
                                    // holding the same CRC.
                                    deviceResult.password = confirmPassword;
                                    deviceResult.confirmPassword = password;
                                }
                                deviceResult.enablePassword = enablePasswordCheckBox.isChecked();
                            }
                        }
                        // A null result means validation failed or the model was unsupported;
                        // returning without dismiss keeps the user's input on screen.
                        if (deviceResult == null) {
                            return;
                        }
                        final DeviceInputDialog fragment2 =
                                DeviceInputDialog.this;
                        final Fragment target2 =
                                fragment2.getTargetFragment();
                        // Same target-then-activity lookup as Delete; the dialog is dismissed even
                        // when no listener is found.
                        if (target2 instanceof DeviceDialogListener) {
                            final DeviceDialogListener dialogListener =
                                    (DeviceDialogListener)target2;
                            dialogListener.saveDevice(deviceResult);
                        } else {
                            final FragmentActivity activity2 = fragment2.getActivity();
                            if (activity2 instanceof DeviceDialogListener) {
                                DeviceDialogListener dialogListener =
                                        (DeviceDialogListener)activity2;
                                dialogListener.saveDevice(deviceResult);
                            }
                        }
                        dialog.dismiss();
                    }
                });
            }
        });
        // Storing the dialog here activates validateInput from now on.
        this.dialog = dialog;
        return dialog;
    }

    /**
     * Disables OK first and re-enables it only after every check passes, so any early return
     * leaves it disabled. Example: nickname "Car", address "00:11:22:33:44:55" and passwords off
     * enable the button; clearing the nickname disables it again.
     */
    public static void validateInput(DeviceInputDialog disDialog) {
        AlertDialog dialog = disDialog.dialog;
        if (dialog == null) {
            return;
        }
        View okButton =  dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setEnabled(false);
        if (TextUtils.isEmpty(((EditText) disDialog.
                rootView.findViewById(R.id.editNickName)).getText().toString())) {
            return;
        }
        String btAddress = ((EditText) disDialog.
                rootView.findViewById(R.id.editBtAddress)).getText().toString();
        // checkBluetoothAddress accepts only the colon-separated six-byte form with upper-case hex
        // digits, such as 00:1A:7D:DA:71:13.
        if (TextUtils.isEmpty(btAddress) || !BluetoothAdapter.checkBluetoothAddress(btAddress)) {
            return;
        }
        boolean enablePassword =
                ((CheckBox)disDialog.rootView.findViewById(R.id.checkBoxEnablePassword))
                        .isChecked();
        // Only the presence of the passwords is checked here; their equality is checked on OK so
        // that a mismatch can be reported with a message.
        if (enablePassword) {
            EditText passwordEdit =
                    (EditText) disDialog.rootView.findViewById(R.id.editPassword);
            EditText confirmPasswordEdit =
                    (EditText) disDialog.rootView.findViewById(R.id.editConfirmPassword);
            String password = passwordEdit.getText().toString();
            String confirmPassword = confirmPasswordEdit.getText().toString();
            if (TextUtils.isEmpty(password) || TextUtils.isEmpty(confirmPassword)) {
                return;
            }
        }
        okButton.setEnabled(true);
    }

    /**
     * Greys out both password labels and disables both password fields when enable is false; the
     * checkbox itself stays usable so passwords can be switched back on.
     */
    public final void setPasswordEnabled(boolean enable) {
        final TextView passwordTxt =
                this.rootView.findViewById(R.id.txtEnterPassword);
        final TextView confirmTxt =
                this.rootView.findViewById(R.id.txtConfirmPassword);
        passwordTxt.setTextColor(getContext().getColor(
                (enable ? (R.color.common_title_color) : (R.color.common_gray))
        ));
        confirmTxt.setTextColor(getContext().getColor(
                (!enable ? (R.color.common_gray) : (R.color.common_title_color))
        ));
        ((EditText) this.rootView.findViewById(R.id.editPassword)).setEnabled(enable);
        ((EditText) this.rootView.findViewById(R.id.editConfirmPassword)).setEnabled(enable);
    }

}
