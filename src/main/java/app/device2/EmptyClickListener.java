/*
 * A dialog click listener that ignores every click; the password dialog uses it on OK until onShow
 * replaces it.
 */
package app.device2;

import android.content.DialogInterface;

public final class EmptyClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
