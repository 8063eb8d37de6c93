package app.dralania;

import app.ble.profile.ResultCallback;
import app.dfu.GtClientService;
import app.database.DeviceRecord;
import app.database.EventRecord;
import app.database.RouteDatabase;
import app.dfu.WriteFlashCallback;
import sdk.App;

public final class SettingsCallback implements ResultCallback {
	
	public final int kind;
	public final Gw1Session session;
	public final ResultCallback callback;

	public SettingsCallback(Gw1Session session, ResultCallback resultCallback, int kind) {
		this.kind = kind;
		this.session = session;
		callback = resultCallback;
	}

	@Override
	public final void onResult(long token, byte[] data, Object result, int status) {
		switch (kind) {
			case 0:
				ResultCallback readCallback = callback;
				session.getClass();
				DeviceSettings settings = (DeviceSettings) result;
				// On a successful read, the stored alias is updated only when it differs, and the
				// settings description replaces the device event.
				if (status == 0 && settings != null) {
					GtClientService client = session.session;
					DeviceRecord device = client.device;
					String storedAlias = device.getAlias();
					String alias = settings.aliasName;
					if (!storedAlias.equals(alias)) {
						device.alias = settings.aliasName;
						RouteDatabase.addDeviceItem(null, device, false);
					}

					long rowId = device.rowId;
					String description = settings.describe(false);
					RouteDatabase.replaceDeviceEvent(rowId, new EventRecord(description));
				}

				App.log.logf("a", "[GWR] onReadDeviceSettings, status=%d, settings=%s", status, settings);
				ResultCallback.callWith(readCallback, token, data, settings, status);
				break;
			
			default:
				ResultCallback authCallback = callback;
				session.getClass();
				// Any other kind continues to read the auth state only on success, passing the
				// Integer result on as the crc flag.
				if (status != 0) {
					Object resp = null;
					ResultCallback.callWith(authCallback, token, data, resp, status);
					return;
				}
				Integer value = (Integer) result;
				int crcFlag = value.intValue();
				Gw1Session gw1Session = session;
				WriteFlashCallback flashCallback = new WriteFlashCallback(gw1Session, authCallback, crcFlag, 3);
				gw1Session.readAuthStateEx(flashCallback);
		}
	}
}
