/*
 * Dialog button listener that runs a stored Runnable when clicked.
 */
package app.callback;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener
{
    public final int kind;

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // Each kind takes the same path: onDone runs when it is non-null, and nothing happens
        // otherwise. Neither the dialog nor which is read.
        switch (kind) {
            case 0:
                if (onDone != null) {
                    onDone.run();
                }
                break;
            case 1:
                if (onDone != null) {
                    onDone.run();
                }
                break;
            case 2:
                if (onDone != null) {
                    onDone.run();
                }
                break;
            case 3:
                if (onDone != null) {
                    onDone.run();
                }
                break;
            case 4:
                if (onDone != null) {
                    onDone.run();
                }
                break;
            default:
                if (onDone != null) {
                    onDone.run();
                }
                break;
        }
    }

    /**
     * May be null, in which case clicks have no effect.
     */
    public final Runnable onDone;

    public DialogClickListener(Runnable runnable, final int i)
    {
        this.kind = i;
        onDone = runnable;
    }
}
