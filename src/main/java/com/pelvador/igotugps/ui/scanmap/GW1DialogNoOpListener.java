/*
 * Dialog button listener whose onClick does nothing, for buttons that need a listener but no
 * action of their own.
 */
package com.pelvador.igotugps.ui.scanmap;

import android.content.DialogInterface;

public final class GW1DialogNoOpListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) { }
}
