package app.common;

public final class VerifyException extends Exception {

    public VerifyException(int i) {
    }
}
