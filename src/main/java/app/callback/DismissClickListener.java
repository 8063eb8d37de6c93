package app.callback;

import android.content.DialogInterface;

/**
* Click listener that simply dismisses the dialog.
*/
public final class DismissClickListener implements DialogInterface.OnClickListener {

    public DismissClickListener() {}

    /**
     * Any button on the dialog just closes it, whichever id was clicked.
     */
    @Override
    public final void onClick(DialogInterface dialog,int id) {
        dialog.dismiss();
    }

}
