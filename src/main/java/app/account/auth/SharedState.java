/*
 * Static lock object with a flag annotated as guarded by it, plus a counter.
 */
package app.account.auth;

import javax.annotation.concurrent.GuardedBy;

public final class SharedState {
    public static final Object sLock = new Object();
    @GuardedBy("sLock")
    public static boolean sEnabled;
    public static int sCount;
}
