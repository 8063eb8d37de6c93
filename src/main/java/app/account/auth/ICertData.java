package app.account.auth;

import android.os.IInterface;

import cert.CertData;

public interface ICertData extends IInterface{
    /**
     * Implemented in CertDataImpl, which CertDataStub calls for transaction 1.
     */
    CertData getCertData();

    /**
     * Returned to remote callers through transaction 2.
     */
    int getVersion();
}
