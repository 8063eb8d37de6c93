package app.context;

import android.content.Context;

// Thread-safe singleton provider for the ContextHolder.
public final class ContextHolderProvider {

    public static final ContextHolderProvider INSTANCE = new ContextHolderProvider();

    public ContextHolder holder = null;

    /**
     * Returns the singleton ContextHolder instance.
     *
     * @param context any context; its application context is used when available
     * @return the ContextHolder instance
     */
    public static ContextHolder getHolder(Context context) {
        synchronized (INSTANCE) {
            if (INSTANCE.holder == null) {
                Context appContext = (context.getApplicationContext() != null) ? context.getApplicationContext() : context;
                INSTANCE.holder = new ContextHolder(appContext);
            }
            return INSTANCE.holder;
        }
    }

}
