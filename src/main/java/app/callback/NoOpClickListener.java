/*
 * Dialog click listener whose clicks do nothing beyond the dialog's own handling.
 */
package app.callback;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener
{

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
    }
}
