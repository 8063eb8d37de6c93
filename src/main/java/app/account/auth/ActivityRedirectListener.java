/*
 * Dialog click listener that starts a stored intent from an activity for a result, always with
 * request code 2.
 */
package app.account.auth;

import android.app.Activity;
import android.content.Intent;

public final class ActivityRedirectListener extends RedirectClickListener{
    public final Intent intent;
    public final int requestCode;
    public final Activity activity;

    public ActivityRedirectListener(Activity activity,Intent intent){
        this.intent=intent;
        this.activity=activity;
        this.requestCode=2;
    }
}
