package app.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.util.Log;

import javax.annotation.CheckReturnValue;

@CheckReturnValue
public final class GoogleSignatureVerifier {
    public static GoogleSignatureVerifier instance;

    public GoogleSignatureVerifier(Context context) {
        context.getApplicationContext();
    }

    public static CertDataImpl getMatchingSignature(PackageInfo packageInfo, CertDataImpl... certDataImplArr) {
        Signature[] signatureArr = packageInfo.signatures;
        if (signatureArr == null) {
            return null;
        }
        if (signatureArr.length != 1) {
            Log.w("GoogleSignatureVerifier", "Package has more than one signature.");
            return null;
        }
        ByteSignature signature = new ByteSignature(packageInfo.signatures[0].toByteArray());
        for (int i = 0; i < certDataImplArr.length; i++) {
            if (certDataImplArr[i].equals(signature)) {
                return certDataImplArr[i];
            }
        }
        return null;
    }

    public static boolean isGoogleSigned(PackageInfo packageInfo) {
        if (packageInfo != null && packageInfo.signatures != null && getMatchingSignature(packageInfo, KnownSignatures.knownSignatures) != null) {
            return true;
        }
        return false;
    }
}
