package app.dralania;

import app.ble.profile.ResultCallback;

/**
 * Replaces whatever result arrives with the fixed value, keeping the token, data and status.
 */
public final class ValueCallback implements ResultCallback {
	
	public final long value;
	public final ResultCallback delegate;

	public ValueCallback(long value, RouteCallback wrapperCallback) {
		delegate = wrapperCallback;
		this.value = value;
	}

	@Override
	public final void onResult(long token, byte[] data, Object response, int status) {
		ResultCallback callback = delegate;
		ResultCallback.callWith(callback, token, data, value, status);
	}
}
