/*
 * Result callback taking an error value, response bytes, an extra object and a status. The static
 * helpers invoke it and do nothing when the callback is null.
 */
package app.ble.profile;

public interface ResultCallback
{
    static void callWithCode(int code, ResultCallback callback)
    {
        // Passes err 0 with no response and no extra, so only the status carries information.
        callSafely(callback, 0L, null, null, code);
    }

    static void callWith(ResultCallback callback, long err, byte[] response, Object ext, int status)
    {
        callSafely(callback, err, response, ext, status);
    }

    static void callSafely(ResultCallback callback, long err, byte[] response, Object ext, int status)
    {
        if (null == callback) {
            return;
        }
        callback.onResult(err, response, ext, status);
    }

    public void onResult(long err, byte[] response, Object ext, int status);
}
