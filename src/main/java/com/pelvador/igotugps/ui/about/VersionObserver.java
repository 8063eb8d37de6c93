/*
 * Writes each emitted version value into the held TextView, casting it to String, so only
 * string-emitting sources may use it.
 */
package com.pelvador.igotugps.ui.about;

import android.widget.TextView;

import androidx.lifecycle.Observer;

public final class VersionObserver implements Observer {
    public final TextView textView;

    public VersionObserver(TextView textView) {
        this.textView = textView;
    }

    @Override
    public final void onChanged(Object value) {
        String text = (String) value;
        this.textView.setText(text);
    }
}
