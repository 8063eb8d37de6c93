/*
 * Applies native scan events (what 200) and adapter state changes (what 100) to the BleManager
 * while holding its lock. It then forwards them to the event bus, the GATT request queue and the
 * facade. Any other what returns false, so the Handler goes on to its own handleMessage.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.os.Message;
import android.os.SystemClock;

import app.ble.GattConstantNames;
import app.ble.GattRequestQueue;
import app.ble.TaskType;
import log.Logger;
import app.state.BleFacade;
import sdk.App;

public final class BleMessageHandler implements BleHandler.HandlerCallback {

	public final BleManager manager;
	
	
	public BleMessageHandler(final BleManager manager) { 
		this.manager = manager;
		
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		boolean consumed = true;
		final BleManager m = manager;
		m.getClass();
		switch (msg.what) {
			case 200: {
				// Событие нативного сканирования: 1 — старт, 2 — найдено устройство, 3 и 4 — завершение.
				final ScanResultEvent event = (ScanResultEvent) msg.obj;
				synchronized (m) {
					App.log.debug("BleManager", "[BLE:MGR] onNativeScanEvent: %s", event);
					final int type = event.type;
					if (type == 1) {
						if (event.status == 0) {
							// Only a start with status 0 acts here; a failed start is still
							// forwarded to the event bus below.
							m.scanController.acquire(-1L, false);
							m.scanStartTime = SystemClock.elapsedRealtime();
							m.setState(BluetoothState.SCANNING, null);
						}
					} else if (type == 2) {
						final BleDevice device = event.result.device;
						// BleDevice equality compares addresses, so a repeated report for the same
						// address keeps the first object and only refreshes its DISCOVERED flag.
						if (!m.devices.contains(device)) {
							m.devices.add(device);
						}
						device.notifyState(0, DeviceStateFlag.DISCOVERED);
					} else if (type == 3 || type == 4) {
						final GattRequestQueue queue = GattRequestQueue.getInstance(null);
						m.setState(m.getIdleState(), null);
						// After a scan ends, processing is rescheduled only when references
						// remain, stopOtherScans is set, the status is not 1308 and no
						// SCAN_DEVICES task is already queued.
						if (m.refCount != 0 && m.stopOtherScans && event.status != 1308) {
							final TaskType taskType = TaskType.SCAN_DEVICES;
							queue.getClass();
							final Class taskClass = (Class) GattRequestQueue.taskTypes.getOrDefault(taskType, null);
							if (!(taskClass != null && queue.hasTask(taskClass, null))) {
								BleFacade.manager.scheduleProcessing(null, 0);
							}
						}
						m.scanController.release();
					}
					m.eventBus.onScanResult(event);
				}
				break;
			}
			case 100: {
				// Перехват сообщения, произошедшего после изменения состояния адаптера.
				int newNativeState = msg.arg1;
				final int prevNativeState = msg.arg2;
				synchronized (m) {
					final boolean failed = (newNativeState == BluetoothAdapter.ERROR);
					// WARN is used when either side of the transition is ERROR.
					final Logger.Level logLevel = (!failed && prevNativeState != BluetoothAdapter.ERROR)?
							Logger.Level.DEBUG : Logger.Level.WARN;
					App.log.log(logLevel, "BleManager", "[BLE:MGR] onBleNativeStateChange: %s -> %s",
							new Object[] {
								GattConstantNames.describe(GattConstantNames.adapterStateNames, prevNativeState),
								GattConstantNames.describe(GattConstantNames.adapterStateNames, newNativeState)});
					if (failed) {
						// Получаем актуальное состояние адаптера.
						newNativeState = m.getAdapter().getState();
						App.log.debug("BleManager", "newNativeState=%s", GattConstantNames
								.describe(GattConstantNames.adapterStateNames, newNativeState));
						// If the adapter still reports ERROR, break leaves the switch: no state
						// change or cascade is delivered, and the message still counts as
						// consumed.
						if (newNativeState == BluetoothAdapter.ERROR) {
							break;
						}
					}
					final BluetoothState newState = BluetoothState.fromValue(newNativeState);
					final BluetoothState prevState = BluetoothState.fromValue(prevNativeState);

					if (newState == BluetoothState.OFF) {
						// Сброс устройств.
						App.config.getClass();
						m.devices.clear();
						m.scanStartTime = 0L;
					}
					// When fromValue yields null, setState is skipped, but the queue and facade
					// still receive the raw native value.
					if (null != newState) {
						m.setState(newState, prevState);
					}
					// Каскадное распределение состояния BLE.
					GattRequestQueue.getInstance(null).onBleStateChanged(newNativeState);
					BleFacade.manager.onBleAdapterStateChange(newNativeState, prevNativeState);
				}
				break;
			}
			default:
				consumed = false;
		}
		return consumed;
	}
	
}
