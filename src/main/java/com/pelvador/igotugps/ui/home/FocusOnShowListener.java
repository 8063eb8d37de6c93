/*
 * Moves focus to the given text field as soon as the dialog appears, so typing can begin without a
 * tap.
 */
package com.pelvador.igotugps.ui.home;

import android.content.DialogInterface;
import android.widget.EditText;

public final class FocusOnShowListener implements DialogInterface.OnShowListener {
    public final EditText input;

    @Override
    public void onShow(DialogInterface dlg) {
        input.requestFocus();
    }

    public FocusOnShowListener(EditText editText) {
        this.input = editText;
    }
}
