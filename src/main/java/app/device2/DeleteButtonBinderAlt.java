/*
 * Behaves like DeleteButtonBinder: running it replaces the deleteButton's click listener with one
 * that calls ConnectDialogFragment.onDeleteButtonClick for the held fragment.
 */
package app.device2;

import android.view.View;

public final class DeleteButtonBinderAlt implements Runnable {
    public final ConnectDialogFragment fragment;
    @Override
    public void run() {
        fragment.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConnectDialogFragment.onDeleteButtonClick(fragment);
            }
        });
    }

    public DeleteButtonBinderAlt(ConnectDialogFragment fragment) {
        this.fragment = fragment;
    }
}
