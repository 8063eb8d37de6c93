/*
 * Passes every broadcast it receives, whatever its action or extras, to the app's refreshState
 * with true; the resume path in ActivityTracker passes false.
 */
package app.gps.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvador.igotugps.iGpsApp;

public final class GpsBroadcastReceiver extends BroadcastReceiver {
    public final iGpsApp app;

    public GpsBroadcastReceiver(iGpsApp app) {
        this.app = app;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        int unused = iGpsApp.state;
        this.app.refreshState(true);
    }
}
