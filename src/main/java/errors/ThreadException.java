package errors;

/** A call that must run on the main thread came from another one. */
public class ThreadException extends RuntimeException {

    public ThreadException() {
        super("Must be called on the main thread");
    }
}
