/*
 * Null and equality checks whose NullPointerExceptions point at the calling code rather than at
 * this class. Each check returns at once on non-null input. Otherwise it builds an exception with
 * its own message and passes it to trimStackTrace before throwing, so the top frame the user sees
 * is the caller.
 */
package app.checks;

import java.util.Arrays;

public final class Checks {
    public static void checkNotNullParameter(Object obj, String parameterName) {
        if (obj != null) {
            return;
        }
        // Index 2 skips getStackTrace and this method to reach the caller
        // whose parameter was null; a different call depth names the wrong method.
        StackTraceElement stackTraceElementPop = Thread.currentThread().getStackTrace()[2];
        // For a null argument "id" of com.x.Foo.save, the message reads "Parameter specified as
        // non-null is null: method com.x.Foo.save, parameter id".
        NullPointerException nullPointerException = new NullPointerException("Parameter specified as non-null is null: method " + stackTraceElementPop.getClassName() + "." + stackTraceElementPop.getMethodName() + ", parameter " + parameterName);
        trimStackTrace(nullPointerException);
        throw nullPointerException;
    }

    // Drops every frame up to and including the last one from this class.
    public static void trimStackTrace(NullPointerException exception) {
        String name = Checks.class.getName();
        StackTraceElement[] stackTrace = exception.getStackTrace();
        StackTraceElement[] stackTraceElementArr = stackTrace;
        int length = stackTraceElementArr.length;
        int lastIndex = -1;
        for (int i2 = 0; i2 < length; i2++) {
            if (name.equals(stackTraceElementArr[i2].getClassName())) {
                lastIndex = i2;
            }
        }
        // The trace was captured when the exception was built, so [Checks.checkNotNull, Foo.run,
        // Main.main] gives lastIndex 0 and keeps [Foo.run, Main.main]. With no Checks frame,
        // lastIndex stays -1 and the whole trace is kept.
        exception.setStackTrace(Arrays.copyOfRange(stackTrace, lastIndex + 1, length));
    }

    public static void checkNotNull(Object obj) {
        if (obj != null) {
            return;
        }
        NullPointerException exception = new NullPointerException();
        trimStackTrace(exception);
        throw exception;
    }

    /**
     * Null-safe equality: two nulls are equal, a null never equals a non-null, and otherwise the
     * first argument's equals decides.
     */
    public static boolean equal(Object aThis, Object another) {
        return aThis == null ? another == null : aThis.equals(another);
    }

    public static void checkNotNullWithMessage(Object obj, String message) {
        if (obj != null) {
            return;
        }
        // The message itself must be non-null, since concat is called on it.
        NullPointerException nullPointerException = new NullPointerException(message.concat(" must not be null"));
        trimStackTrace(nullPointerException);
        throw nullPointerException;
    }
}
