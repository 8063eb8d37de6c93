package app.common;

public final class Success extends StatusBase {

    public static final int SUCCESS;

    static {
        SUCCESS = 0;
    }
}
