/*
 * Chained after a BLE task: on success it records flag under wid in the tracker's pending map and
 * notifies the profile's listeners, then hands the task on to next when one is set.
 */
package app.work;

import app.ble.BleTask;
import app.ble.TaskCallback;
import app.ble.TaskState;
import app.ble.profile.GattServiceProfile;
import app.pedometer.AckForwardCallback;

import java.util.UUID;

public final class SetNotificationAction implements TaskCallback {

    public final GattServiceProfile tracker;
    public final UUID wid;
    public final boolean flag;
    public final int command;
    public final TaskCallback next;

    public final void onComplete(BleTask task) {
        // Any other state, or a null wid, leaves pending untouched.
        if (task.state==TaskState.SUCCEEDED) {
            if (wid != null) {
                tracker.pending.put(wid, flag);
                tracker.profile.sendMessage(wid, 4, command, 0);
            }
        }
        // regardless of outcome - pass on to the next callback.
        if (next != null) {
            next.onComplete(task);
    }}

    /**
     * next may be null, which ends the chain here.
     */
    public SetNotificationAction(GattServiceProfile tracker, UUID wid, boolean flag, int command, AckForwardCallback next) {
        this.tracker=tracker;
        this.wid=wid;
        this.flag=flag;
        this.command=command;
        this.next=next;
    }
}
