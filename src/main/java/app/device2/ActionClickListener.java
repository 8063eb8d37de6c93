/*
 * Click handler for a ConnectDialogFragment button. It stops the DFU feature's download when one
 * is set, then always has the fragment refresh its state.
 */
package app.device2;

import android.view.View;

import app.dfu.ZaldezaDfuFeature;

public final class ActionClickListener implements View.OnClickListener {
    public final ConnectDialogFragment owner;

    public ActionClickListener(ConnectDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        final ConnectDialogFragment thiz = owner;
        final ZaldezaDfuFeature feature = thiz.dfuFeature;
        if (feature != null) {
            feature.stopDownload();
        }
        ConnectDialogFragment.refreshState(thiz);
    }
}
