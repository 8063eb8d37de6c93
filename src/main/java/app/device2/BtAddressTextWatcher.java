/*
 * Reformats a Bluetooth address field as the user types. On each change it rebuilds the text from
 * its hex digits, rejects edits beyond 12 hex digits, and moves the cursor by however much
 * formatting changed the length. The last accepted text is kept in the edit text's address field,
 * which the next change compares with to spot a deleted colon.
 */
package app.device2;

import android.text.Editable;
import android.text.TextWatcher;

import com.pelvador.igotugps.ui.selsara.common.BtAddressEditText;

/**
 * afterTextChanged / beforeTextChanged 는 no-op.
 * onTextChanged 는 MAC 주소 포맷팅 로직 적용.
 */
public final class BtAddressTextWatcher implements TextWatcher {

    public final BtAddressEditText addressEditText;

    public BtAddressTextWatcher(BtAddressEditText addressEditText) {
        this.addressEditText = addressEditText;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int count) {
        String input = this.addressEditText.getText().toString().toUpperCase();
        String hexDigits = input.replaceAll("[^A-Fa-f0-9]", "");
        String formatted = BtAddressEditText.formatAddress(hexDigits);
        int selection = this.addressEditText.getSelectionStart();
        String previous = this.addressEditText.address;
        // With no earlier address of at least two characters there is nothing to compare colon
        // counts with, so the deletion handling is skipped.
        if (previous != null && previous.length() > 1) {
            int previousColons = this.addressEditText.address.replaceAll("[^:]", "").length();
            int currentColons = input.replaceAll("[^:]", "").length();
            // 콜론이 지워졌으면 커서 앞 문자를 함께 지운다
            if (currentColons < previousColons && selection > 0) {
                // Fewer colons than last time means a colon was deleted, so the character before
                // the cursor is dropped too and the rest re-formatted.
                String remaining = formatted.substring(0, selection - 1) + formatted.substring(selection);
                remaining = remaining.replaceAll("[^A-Fa-f0-9]", "");
                formatted = BtAddressEditText.formatAddress(remaining);
            }
        }

        // For example, an input of length 5 formatted to length 6 gives a delta of 1, so a cursor
        // at 5 moves to 6.
        int lengthDelta = formatted.length() - input.length();
        // Detaching first keeps setText from firing onTextChanged again on this watcher; it is
        // reattached at the end.
        this.addressEditText.removeTextChangedListener(this);
        if (hexDigits.length() <= 12) {
            this.addressEditText.setText(formatted);
            BtAddressEditText editText = this.addressEditText;
            int newSelection = selection + lengthDelta;
            editText.setSelection(newSelection);
            this.addressEditText.address = formatted;
        } else {
            // The edit is refused: the last accepted address is restored and the cursor put at its
            // end.
            BtAddressEditText editText = this.addressEditText;
            String address = this.addressEditText.address;
            editText.setText(address);
            editText = this.addressEditText;
            int newSelection = this.addressEditText.address.length();
            editText.setSelection(newSelection);
        }

        this.addressEditText.addTextChangedListener(this);
    }
}
