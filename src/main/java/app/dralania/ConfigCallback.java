package app.dralania;

import app.ble.profile.ResultCallback;
import app.pedometer.AddressConverter;
import sdk.App;

/**
 * First step of reading the config: it sizes the tables from the header and then chains the reads.
 */
public final class ConfigCallback implements ResultCallback {
	
	public final Gw1Session session;
	public final int cmdId;
	public final ResultCallback delegate;
	public final int configIndex;

	public ConfigCallback(Gw1Session session, SettingsCallback settingsCallback, int id, int configIndex) {
		this.session = session;
		delegate = settingsCallback;
		this.cmdId = id;
		this.configIndex = configIndex;
	}

	@Override
	public final void onResult(long token, byte[] data, Object response, int status) {
		ResultCallback callback = delegate;
		int configIndex = this.configIndex;
		Gw1Session gw1Session = session;
		gw1Session.getClass();
		if (status != 0) {
			App.log.warnf("a", "[GWR] read config0 failed, status=%d", status);
			Object resp = null;
			ResultCallback.callWith(callback, token, data, resp, status);
		} else {
			byte[] config0Data = data;
			int[] lengths;
			// The target count is read from the header only when it has at least 70 bytes, and is
			// clamped to 0..1024. For example, 3 targets give 12 address bytes and 96 secret
			// bytes.
			if (data != null && data.length >= 70) {
				// target count stored at offset 50 of the header
				int targetCount = AddressConverter.clamp((short) AddressConverter.readInt16(50, data), 0, 1024);
				lengths = new int[] {targetCount * 4, targetCount * 32};
			} else {
				lengths = new int[] {0, 0};
			}

			int offset = lengths[0];
			int configDataSize = lengths[1];
			// With no targets the tables are empty and the config is parsed at once, without
			// further reads.
			if (offset > 0) {
				ConfigStepCallback stepCallback = new ConfigStepCallback(gw1Session, callback, configIndex, configDataSize, config0Data);
				gw1Session.readMemory(cmdId, offset, stepCallback);
			} else {
				byte[] empty = new byte[0];
				byte[][] configData = new byte[][] {data, empty, empty};
				gw1Session.getClass();
				ResultCallback.callWith(callback, token, data, RecordParser.parseConfig(configData), status);
			}
		}

	}
}
