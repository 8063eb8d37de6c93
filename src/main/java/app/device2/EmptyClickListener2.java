/*
 * Ignores every click; the device list dialog uses it for OK until onShow replaces it.
 */
package app.device2;

import android.content.DialogInterface;

public final class EmptyClickListener2 implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
