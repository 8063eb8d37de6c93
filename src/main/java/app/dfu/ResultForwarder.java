/*
 * Drives a read made of several steps. When a task ends in SUCCEEDED, it asks the owner for the
 * next step of the same ReadRequest, which is carried in task.data, and passes the downstream
 * callback along. When the task ends in any other done state, it hands the task straight to that
 * callback. States before done are ignored.
 */
package app.dfu;

import app.ble.BleTask;
import app.ble.TaskCallback;
import app.ble.TaskState;

public final class ResultForwarder implements TaskCallback {

    public final GtAccess owner;
    public final TaskCallback callback;
    public final int kind;

    public ResultForwarder(GtAccess owner, TaskCallback callback, int kind){
        this.kind = kind;
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void onComplete(BleTask task) {
        // Every kind goes to onComplete0, and both branches there act the same.
        switch(kind){
            default:
                onComplete0(task);
                break;
        }
    }

    private void onComplete0(BleTask task){
        GtAccess owner = this.owner;
        TaskCallback callback = this.callback;
        switch(kind){
            case 0:
                if(task.state.isDone()){
                    // task.data must hold a ReadRequest or null; any other value makes this cast
                    // throw.
                    GtAccess.ReadRequest req = (GtAccess.ReadRequest) task.data;
                    if(task.state == TaskState.SUCCEEDED)
                        owner.readDataNext(req, callback);
                    else
                        callback.onComplete(task);
                }
                break;
            default:
                if(task.state.isDone()){
                    if(task.state == TaskState.SUCCEEDED)
                        owner.readDataNext((GtAccess.ReadRequest) task.data, callback);
                    else
                        callback.onComplete(task);
                }
                break;
        }
    }
}
