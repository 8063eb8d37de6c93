/*
 * Queues BleManager state changes and scan results through HandlerQueue and later replays them to
 * each listener by message code: 10 for a state change, 11 for a scan result.
 */
package ble;

import android.os.Message;

import app.util.callback.HandlerQueue;

/**
 * Прокси для диспатчинга состояний и сообщений Ble.
 */
public final class BleStateDispatcher extends HandlerQueue implements BleManager.StateListener {
	@Override
	public final void onStateChanged(BluetoothState currentState, BluetoothState previousState) {
		// States travel as ordinals in arg1 and arg2 and are turned back into constants by
		// indexing values().
		enqueue(null, 10, currentState.ordinal(), previousState.ordinal());
	}
	
	@Override
	public final void onScanResult(ScanResultEvent event) {
		enqueue(event, 11, 0, 0);
	}

	/**
	 * Распределение полученных событий слушателям.
	 */
	@Override
	public final boolean handleCallbackMessage(Object listener, Message msg) {
		final BleManager.StateListener stateListener = (BleManager.StateListener) listener;
		switch (msg.what) {
			case 10: { // Изменение состояния BleManager
				final BluetoothState[] states = BluetoothState.values();
				final BluetoothState currentState = states[msg.arg1];
				final BluetoothState prevState	= states[msg.arg2];
				stateListener.onStateChanged(currentState, prevState);
				break;
			}
			case 11:
				stateListener.onScanResult((ScanResultEvent) msg.obj);
				break;
		}
		// Returns true for any code, so unknown codes are swallowed.
		return true;
	}

}
