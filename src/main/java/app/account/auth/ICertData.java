/*
 * Binder interface returning a wrapped certificate object and an integer version.
 */
package app.account.auth;

import android.os.IInterface;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface ICertData extends IInterface{
    IObjectWrapper getCertData();

    int getVersion();
}
