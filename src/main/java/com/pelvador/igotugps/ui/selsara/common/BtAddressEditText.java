package com.pelvador.igotugps.ui.selsara.common;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import app.device2.BtAddressTextWatcher;

/**
 * Text field for a Bluetooth address: BtAddressTextWatcher upper-cases what is typed and puts a
 * colon between every two hex digits, keeping at most 12 digits.
 */
public class BtAddressEditText extends AppCompatEditText {
    /**
     * The last formatted text the watcher set; it falls back to it when more than 12 digits are
     * typed.
     */
    public String address;

    public BtAddressEditText(Context context) {
        this(context, null);
    }

    public BtAddressEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new BtAddressTextWatcher(this));
    }

    /**
     * "00188C7300" gives "00:18:8C:73:00"; digits past the twelfth are dropped.
     */
    public static String formatAddress(String hex) {
        StringBuilder sb = new StringBuilder();
        int len = Math.min(hex.length(), 12);
        for (int i = 0; i < len; i++) {
            if (i > 0 && i % 2 == 0) {
                sb.append(':');
            }
            sb.append(hex.charAt(i));
        }
        return sb.toString();
    }
}
