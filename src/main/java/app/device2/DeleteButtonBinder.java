/*
 * When run, installs a click listener on the fragment's deleteButton that forwards each click to
 * the static ConnectDialogFragment.onDeleteButtonClick with this fragment.
 */
package app.device2;

import android.view.View;

public final class DeleteButtonBinder implements Runnable {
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

    public DeleteButtonBinder(ConnectDialogFragment fragment) {
        this.fragment = fragment;
    }
}
