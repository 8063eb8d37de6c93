/*
 * Click handler that stops the owner's DFU download when a feature exists, and otherwise stops the
 * gateway profile's download and cancels its progress. It then refreshes the fragment's state
 * whether or not anything was stopped.
 */
package app.device2;

import android.view.View;

import app.dralania.GtwProfile;
import app.dfu.ZaldezaDfuFeature;

public final class ActionFallbackClickListener2 implements View.OnClickListener {
    public final ConnectDialogFragment owner;

    public ActionFallbackClickListener2(ConnectDialogFragment owner) {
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
                // With neither a feature nor a profile set, this click does nothing except
                // refresh.
                profile.stopDownload();
                thiz.progress.cancel();
            }
        }
        ConnectDialogFragment.refreshState(thiz);
    }
}
