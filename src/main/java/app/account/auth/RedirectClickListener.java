/*
 * Dialog button handler that starts the ActivityRedirectListener's intent for a result, and logs
 * instead of crashing when no activity can handle it.
 */
package app.account.auth;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

public abstract class RedirectClickListener implements DialogInterface.OnClickListener{
    @Override
    public final void onClick(DialogInterface paramDialogInterface, int paramInt){
        try{
            ActivityRedirectListener instance=(ActivityRedirectListener) this;
            // A null intent starts nothing, but the finally block still dismisses the dialog.
            if(instance.intent!=null)
                instance.activity.startActivityForResult(instance.intent,instance.requestCode);
        }catch(ActivityNotFoundException e){
            Log.e("DialogRedirect","Failed to start resolution intent",e);
        }finally{
            paramDialogInterface.dismiss();
        }
    }
}
