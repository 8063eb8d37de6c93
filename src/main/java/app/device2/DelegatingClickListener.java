/*
 * Forwards each view click to ConnectDialogFragment.handleDelegatedClick with the fragment
 * captured at construction, and adds no logic of its own.
 */
package app.device2;

import android.view.View;

public final class DelegatingClickListener implements android.view.View.OnClickListener {

    public final ConnectDialogFragment owner;

    public DelegatingClickListener(ConnectDialogFragment connectDialogFragment) {
        this.owner = connectDialogFragment;
    }


    public final void onClick(View v) {
        ConnectDialogFragment.handleDelegatedClick(owner);
    }
}
