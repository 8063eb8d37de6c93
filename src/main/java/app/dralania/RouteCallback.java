package app.dralania;

import app.ble.profile.ResultCallback;

/**
 * Adapter that passes a result back to the wrapped callback through the owning profile.
 */
public final class RouteCallback implements ResultCallback {
	public final int kind;
	public final GtwProfile profile;
	public final ResultCallback callback;

	public RouteCallback(int i, ResultCallback resultCallback, GtwProfile gtwProfile) {
		kind = i;
		profile = gtwProfile;
		callback = resultCallback;
	}

	@Override
	public final void onResult(long token, byte[] data, Object result, int status) {
		// Every kind takes the same path: the result is handed to the profile's postCallback with
		// all four values unchanged. The kind number only tags the caller.
		switch (kind) {
			case 0:
				profile.postCallback(callback, token, data, result, status);
				return;
			case 1:
				profile.postCallback(callback, token, data, result, status);
				return;
			case 2:
				profile.postCallback(callback, token, data, result, status);
				return;
			case 3:
				profile.postCallback(callback, token, data, result, status);
				return;
			case 4:
				profile.postCallback(callback, token, data, result, status);
				return;
			default:
				profile.postCallback(callback, token, data, result, status);
				return;
		}
	}
}
