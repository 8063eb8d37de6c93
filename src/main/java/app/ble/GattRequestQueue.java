/*
 * Process-wide front end for the one BleManager: tasks are submitted by posting a DispatchTask to
 * its handler, running and queued tasks can be queried or cancelled by class and device, and
 * adapter state changes settle a running adapter on/off task or cancel a running scan. getInstance
 * must run before any BleTask ending method can reach the manager, since BleTask.currentTask reads
 * instance. Queue inspection locks the BleManager itself, the same monitor its synchronized
 * methods use.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;


import ble.BleDevice;
import androidx.collection.ArrayMap;
import sdk.App;

public final class GattRequestQueue {
    /**
     * Maps each TaskType to the class cancelTasks searches for; a type with no entry cancels
     * nothing.
     */
    public static final ArrayMap taskTypes;
    
    public final BleManager queue;
    
    /**
     * Double-checked creation: the handler argument is used only by the first call, and later
     * calls return the existing queue unchanged.
     */
    public static GattRequestQueue getInstance(Handler handler) {
        if (instance == null) {
            synchronized(GattRequestQueue.class) {
                if (instance == null) {
                    instance = new GattRequestQueue(handler);
                }
            }
        }
        return instance;
    }
    
    /**
     * True when the running task or any queued one is of taskClass or a subclass and, if target is
     * non-null, targets that device.
     */
    public final boolean hasTask(Class<? extends BleTask> taskClass, BleDevice target) {
        synchronized(queue) {
            if (BleManager.matches(queue.current, taskClass, target)) {
                return true;
            } else {
                for (int i = 0; i < queue.tasks.size(); ++i) {
                    BleTask task = queue.tasks.get(i);
                    if (BleManager.matches(task, taskClass, target)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    public final boolean enqueue(BleTask task) {
        if (task == null) {
            return false;
        }
        synchronized(queue) {
            Handler handler = queue.handler;
            if (App.debug && handler == null) {
                throw new AssertionError("setExecuteHandler first");
            }
            // Submission is asynchronous: true means only that the DispatchTask was handed on, not
            // that the task was queued or will run.
            BleUtils.postDelayed(handler, () -> queue.enqueue(task), queue.lock, 0, false);
            return true;
        }
    }
    
    /**
     * Cancel all tasks that match a task type and a device.
     *
     * @param type type of the tasks to cancel
     * @param target Device target to cancel
     */
    public final void cancelTasks(TaskType type, BleDevice target) {
        // Subclasses match, and a null target matches every device. Cancelling a queued task does
        // not remove it from tasks, since finishTask ignores non-running tasks, so the loop can
        // iterate the list directly.
        Class<? extends BleTask> taskClass = (Class<? extends BleTask>) taskTypes.getOrDefault(type, null);
        
        if (taskClass != null) {
            synchronized(queue) {
                if (BleManager.matches(queue.current, taskClass, target)) {
                    queue.current.cancel(1004);
                }

                for (BleTask task : queue.tasks) {
                    if (BleManager.matches(task, taskClass, target)) {
                        task.cancel(1004);
                    }
                }
            }
        }
    }
    
    public final void onBleStateChanged(int state) {
        synchronized(queue) {
            // Only these four adapter states are handled: TURNING_ON fails or retries a running
            // turn-off, ON completes a running turn-on, TURNING_OFF fails or retries a turn-on and
            // cancels a scan, OFF completes a turn-off.
            switch (state) {
            case BluetoothAdapter.STATE_TURNING_ON: {
                synchronized(queue) {
                    if (BleManager.matches(queue.current, TurnBleOffTask.class, null)) {
                        queue.current.failOrRetry(1307);
                    }
                }
                break;
            }
            case BluetoothAdapter.STATE_ON: {
                synchronized(queue) {
                    if (BleManager.matches(queue.current, TurnBleOnTask.class, null)) {
                        queue.current.succeed();
                    }
                }
                break;
            }
            case BluetoothAdapter.STATE_TURNING_OFF: {
                synchronized(queue) {
                    if (BleManager.matches(queue.current, TurnBleOnTask.class, null)) {
                        queue.current.failOrRetry(1307);
                    }
                }
                // Matching by BaseScanOperation also catches its subclasses; status 1308 marks the
                // cancel.
                if (BleManager.matches(queue.current, BaseScanOperation.class, null)) {
                    queue.current.cancel(1308);
                }
                break;
            }
            case BluetoothAdapter.STATE_OFF: {
                synchronized(queue) {
                    if (BleManager.matches(queue.current, TurnBleOffTask.class, null)) {
                        queue.current.succeed();
                    }
                }
                
                break;
            }
            }
            
        }
    }
    
    public GattRequestQueue(Handler handler) {
        this.queue = new BleManager(handler);
    }
    
    /**
     * Null until getInstance runs; BleTask.currentTask reads it directly.
     */
    public static GattRequestQueue instance;
    
    static {
        taskTypes = new ArrayMap<TaskType, Class<? extends BleTask>>();
        taskTypes.put(TaskType.TURN_BLE_ON, TurnBleOnTask.class);
        taskTypes.put(TaskType.TURN_BLE_OFF, TurnBleOffTask.class);
        taskTypes.put(TaskType.SCAN_DEVICES, ScanOperation.class);
        taskTypes.put(TaskType.CONNECT, ConnectTask.class);
        taskTypes.put(TaskType.DISCONNECT, DisconnectTask.class);
        taskTypes.put(TaskType.DISCOVER_SERVICES, DiscoverServicesTask.class);
        taskTypes.put(TaskType.SET_NOTIFICATION, SetNotificationTask.class);
        taskTypes.put(TaskType.SET_CONNECTION_PRIORITY, ConnectionPriorityOperation.class);
        taskTypes.put(TaskType.SET_MTU, MtuOperation.class);
        taskTypes.put(TaskType.SET_PREFERRED_PHY, SetPhyTask.class);
        taskTypes.put(TaskType.READ, ReadCharacteristicTask.class);
        taskTypes.put(TaskType.READ_DESCRIPTOR, ReadDescriptorTask.class);
        taskTypes.put(TaskType.READ_RSSI, ReadRssiOperation.class);
        taskTypes.put(TaskType.READ_PHY, ReadPhyTask.class);
        taskTypes.put(TaskType.WRITE, WriteCharacteristicTask.class);
        taskTypes.put(TaskType.WRITE_DESCRIPTOR, WriteDescriptorTask.class);
        taskTypes.put(TaskType.WAIT_NOP, WaitTask.class);
    }
}
