package app.dralania;

import app.ble.profile.ResultCallback;
import app.dfu.UpdateStarter;
import app.dfu.WrappedCallback;
import app.dfu.WriteCallback;
import sdk.App;

/**
 * One step of the chained config read or write. The payload is the header bytes when reading and
 * all three tables when writing.
 */
public final class ConfigStepCallback implements ResultCallback {
	
	// 0 = read step, 1 = write step
	public final int kind;
	public final Gw1Session session;
	public final ResultCallback delegate;
	public final int index;
	public final int count;
	public final Object payload;

	public ConfigStepCallback(Gw1Session session, ResultCallback schedulerCallback, int index, int count, byte[] payload) {
		this.kind = 0;
		this.session = session;
		this.delegate = schedulerCallback;
		this.index = index;
		this.count = count;
		this.payload = payload;
	}

	public ConfigStepCallback(Gw1Session session, WriteCallback referredCallback, byte[][] payload, int index, int count) {
		this.kind = 1;
		this.session = session;
		this.delegate = referredCallback;
		this.payload = payload;
		this.index = index;
		this.count = count;
	}

	@Override
	public final void onResult(long token, byte[] data, Object result, int status) {
		Object config0Data = this.payload;
		switch (this.kind) {
		case 0:{
			ResultCallback callback = this.delegate;
			byte[] config0DataBytes = (byte[]) config0Data;
			Gw1Session readSession = this.session;
			readSession.getClass();
			if (status != 0) {
				App.log.warnf("a", "[GWR] read config1 failed, status=%d", status);
				ResultCallback.callWith(callback, token, data, null, status);
			} else {
				UpdateStarter updateStarter = new UpdateStarter(readSession, callback, config0DataBytes, data);
				readSession.readMemory(index, count, updateStarter);
			}
			break;
		}
		default:{
			ResultCallback callback = this.delegate;
			byte[][] configData = (byte[][]) config0Data;
			Gw1Session writeSession = this.session;
			writeSession.getClass();
			if (status != 0) {
				App.log.warnf("a", "[GWR] write config0 failed, status=%d", status);
				ResultCallback.callWith(callback, token, data, null, status);
			} else {
				// The tables are written only when both are non-empty. Otherwise the header write
				// alone completes the operation.
				if (configData[1].length != 0 && configData[2].length != 0) {
					WrappedCallback wrappedCallback = new WrappedCallback(writeSession, callback, count, configData, 5);
					writeSession.programFlashMemory(index, configData[1], wrappedCallback, null);
				} else {
					ResultCallback.callWith(callback, token, data, null, status);
				}
			}
		}
	}
	}
}
