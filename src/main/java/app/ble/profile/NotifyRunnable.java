/*
 * Carries one ResultCallback call to run later, as BleClientProfile posts it on its Handler. Both
 * branches of run make the same call, so kind does not change the result.
 */
package app.ble.profile;

public final class NotifyRunnable implements Runnable
{
    public final int kind;
    public final ResultCallback callback;
    public final long delayMs;
    public final byte[] payload;
    public final Object tag;
    public final int code;

    @Override
    public final void run()
    {
        switch (kind) {
        case 0:
            callback.onResult(delayMs, payload, tag, code);
            break;
        default:
            callback.onResult(delayMs, payload, tag, code);
            break;
        }
    }

    /**
     * The code comes first here but is passed last to onResult. delayMs is passed as onResult's
     * err argument, so postFailure's -1L arrives as err.
     */
    public NotifyRunnable(int code, int kind, long delayMs, ResultCallback callback, Object tag, byte[] payload)
    {
        this.kind = kind;
        this.callback = callback;
        this.delayMs = delayMs;
        this.payload = payload;
        this.tag = tag;
        this.code = code;
    }
}
