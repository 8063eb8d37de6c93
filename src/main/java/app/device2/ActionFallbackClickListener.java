/*
 * Click handler that stops whichever transfer the owning ConnectDialogFragment holds. The DFU
 * feature takes precedence; the gateway profile is stopped only when no feature is set. The
 * fragment's state is refreshed afterwards in every case.
 */
package app.device2;

import android.view.View;

import app.dralania.GtwProfile;
import app.dfu.ZaldezaDfuFeature;

public final class ActionFallbackClickListener implements View.OnClickListener {
    public final ConnectDialogFragment owner;

    public ActionFallbackClickListener(ConnectDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        final ConnectDialogFragment thiz = owner;
        final ZaldezaDfuFeature feature = thiz.dfuFeature;
        if (feature != null) {
            feature.stopDownload();
        } else {
            final GtwProfile profile = thiz.gtwProfile;
            if (profile != null) {
                profile.stopDownload();
                // Progress is cancelled only on the profile path, not after a DFU stop.
                thiz.progress.cancel();
            }
        }
        ConnectDialogFragment.refreshState(thiz);
    }
}
