package app.ble;

/**
 * Task 结果分发回调
 */
public interface TaskCallback {

    /**
     * @param task
     *      任务对象实例
     */
    void onComplete(BleTask task);

}
