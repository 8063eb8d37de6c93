/*
 * Runs one deferred call chosen by kind. Kind 0 reports arg as the status of a ResultCallback,
 * with err -1 and no response. Kind 1 asks a DralaNiaPoller to readNextDralaNia with arg. Any
 * other kind publishes arg as a GattTask state. The target must match the kind, or the cast throws
 * ClassCastException.
 */
package app.ble.profile;

import app.ble.GattTask;
import app.dralania.DralaNiaPoller;

public final class DispatchRunnable implements Runnable
{
    public final int kind;
    public final Object target;
    public final int arg;

    @Override
    public final void run()
    {
        final int arg = this.arg;
        switch (kind) {
        case 0:
            ((ResultCallback)target).onResult(-1L, null, null, arg);
            break;
        case 1:
            ((DralaNiaPoller)target).readNextDralaNia(arg);
            break;
        default:
            ((GattTask)target).publishState(arg);
            break;
        }
    }

    public DispatchRunnable(int arg, int kind, Object target)
    {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }
}
