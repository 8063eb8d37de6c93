package com.pelvador.igotugps.ui.home;

import android.app.AlertDialog;
import android.view.View;

public final class SoftInputFocusListener implements View.OnFocusChangeListener {
    public final AlertDialog dialog;

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // 5 is SOFT_INPUT_STATE_VISIBLE combined with the unspecified adjust mode, so the
            // keyboard opens when the field gains focus.
            dialog.getWindow().setSoftInputMode(5);
        }
    }

    public SoftInputFocusListener(AlertDialog alertDialog) {
        this.dialog = alertDialog;
    }
}
