/*
 * Ignores every click; BatteryIntervalDialog registers it through builder.c.
 */
package app.device2;

public final class NoOpClickListener implements android.content.DialogInterface.OnClickListener {

    public final void onClick(android.content.DialogInterface dialogInterface, int which) {
        // nothing to do
    }
}
