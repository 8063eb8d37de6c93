/*
 * Shows the soft keyboard for a dialog when the watched view gains focus. Losing focus leaves the
 * dialog's input mode as it was.
 */
package com.pelvador.igotugps.ui.home;

import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;

public final class SoftInputFocusListener implements View.OnFocusChangeListener {
    public final AlertDialog dialog;

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // The keyboard opens when the field gains focus.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    public SoftInputFocusListener(AlertDialog alertDialog) {
        this.dialog = alertDialog;
    }
}
