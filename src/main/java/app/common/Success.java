package app.common;

public final class Success extends com.google.android.gms.common.api.CommonStatusCodes {

    public static final int SUCCESS;

    static {
        SUCCESS = 0;
    }
}
