package app.device2;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import app.ble.BleManager;
import app.ble.BleTask;
import app.ble.ConnectionHolder;
import app.ble.RetryPolicy;
import app.ble.TaskPriority;
import app.ble.TaskState;
import app.ble.profile.BleClientProfile;
import app.ble.profile.GattServiceProfile;
import app.dralania.AbstractDownloadSession;
import app.dfu.DownloadRole;
import ble.BaseScanner;
import ble.DeviceManager;
import ble.ScanResult2;
import ble.ScanResultEvent;
import app.state.BleFacade;
import app.support.ProgressState;
import tracklog.TrackSegment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

/**
 * Single runnable whose type selects the action; payload and argument must have the types that
 * branch casts to, or a ClassCastException follows.
 */
public final class DispatchTask implements Runnable {
    public final int type;
    public final Object payload;
    public final Object argument;

    public DispatchTask(int type, Object payload, Object argument) {
        this.type = type;
        this.payload = payload;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0 -> ((BackgroundExecutor.ResultCallback) this.payload).onResult(this.argument);
            case 1 -> {
                BaseScanner scanner = (BaseScanner) this.payload;
                ScanResult2 result = (ScanResult2) this.argument;
                ScanResultEvent event = new ScanResultEvent(2, result, 0);
                scanner.callback.onEvent(event);
            }
            case 2 -> {
                DownloadRole adapter = (DownloadRole) this.payload;
                adapter.onSegment((TrackSegment) this.argument, adapter.currentBuffer, 0);
            }
            case 3 -> ((DeviceCallbackHandler) this.payload).onProgress((ProgressState) this.argument);
            case 4 -> {
                AbstractDownloadSession session = (AbstractDownloadSession) this.payload;
                session.onDownloadSegment((TrackSegment) this.argument, session.currentSegment, 0);
            }
            case 5 -> {
                ConnectionHolder callback = (ConnectionHolder) this.payload;
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) this.argument;
                DeviceManager manager = BleFacade.manager;
                BluetoothGattService service = characteristic.getService();
                // A characteristic without a service cannot be matched to a profile and is
                // dropped.
                if (service != null) {
                    // Each client session on the connection's device gets the change if it knows
                    // the service.
                    ArrayList<BleClientProfile> sessions = (ArrayList<BleClientProfile>) manager.getSessionsFor(callback.connection.device);
                    Iterator<BleClientProfile> iterator = sessions.iterator();

                    while (iterator.hasNext()) {
                        BleClientProfile session = iterator.next();
                        UUID serviceUuid = service.getUuid();
                        GattServiceProfile profile = session.findService(serviceUuid);
                        if (profile != null) {
                            profile.onCharacteristicChanged(characteristic);
                        }
                    }
                }
            }
            default -> {
                BleManager sessionManager = (BleManager) this.payload;
                BleTask session = (BleTask) this.argument;
                // Locked so task ids and queue order stay consistent when tasks are enqueued from
                // several threads.
                synchronized (sessionManager) {
                    int nextId = sessionManager.nextTaskId;
                    sessionManager.nextTaskId = nextId + 1;
                    session.id = nextId;
                    if (session.retryPolicy == null) {
                        // Tasks without their own policy get this default.
                        RetryPolicy controller = new RetryPolicy(30000, 1, 0, 0, 0);
                        session.retryPolicy = controller;
                    }

                    session.setState(TaskState.CREATED);
                    TaskPriority priority = session.priority;
                    String taskKey = session.key;
                    int size = sessionManager.queue.size();

                    int index;
                    for (index = 0; index < size; ++index) {
                        BleTask existingSession = (BleTask) sessionManager.queue.get(index);
                        TaskPriority existingPriority = existingSession.priority;
                        // A new task goes ahead of the first queued task with the same key and
                        // lower priority; tasks with a null key are always appended.
                        if (taskKey != null && taskKey.equals(existingSession.key) && priority.compareTo(existingPriority) > 0) {
                            break;
                        }
                    }
                    // No insertion point found: append at the end.
                    if (index == size) {
                        index = -1;
                    }

                    if (index == -1) {
                        sessionManager.queue.add(session);
                    } else {
                        sessionManager.queue.add(index, session);
                    }

                    session.setState(TaskState.QUEUED);
                    BleTask runningSession = sessionManager.currentTask;
                    // Only a task placed at the head can pre-empt the running one; cancel code
                    // 1004 is used for that, otherwise the queue is just processed.
                    if (runningSession != null && index == 0 && runningSession.shouldYieldTo(session)) {
                        sessionManager.currentTask.cancel(1004);
                    } else {
                        sessionManager.processQueue();
                    }

                }
            }
        }

    }
}
