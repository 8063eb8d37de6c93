/*
 * Runs GATT service discovery and keeps the device's SERVICES_DISCOVERING and SERVICES_DISCOVERED
 * flags in step with the task. execute registers the task as currentOperation so
 * DiscoverResultRunnable can deliver the result, while a precondition failure, cancel, fail and
 * timeout each clear SERVICES_DISCOVERING through notifyServicesState.
 */
package app.ble;

import ble.BleDevice;
import ble.DeviceStateFlag;
import sdk.App;

public final class DiscoverServicesTask extends GattTask {

    public DiscoverServicesTask(GattClient conn, TaskCallback callback) {
        super(TaskType.DISCOVER_SERVICES, TaskPriority.MEDIUM, callback, conn);
        this.config = new RetryPolicy(15_000, 3, 500, 0, 500);
    }

    @Override
    public final void execute() {
        int code = this.checkPreconditions();
        if (code != 0) {
            // super.fail is called after notifying because the overridden fail would notify a
            // second time.
            this.notifyServicesState(code);
            super.fail(code);
            return;
        }

        GattClient client = this.client;
        client.currentOperation = this;

        BleDevice device = client.device;
        boolean success = false;
        // 是否需要先刷新 GATT 缓存
        boolean local = device.bonded;

        App.logger.d("g", "[GATT] discoverServices, refresh=%b", local);
        if (client.gatt != null) {
            if (local) {
                boolean refreshed = client.refreshGattCache();
                App.logger.i("g", "[GATT] refreshGattCache=%b", refreshed);
            }
            //  发起gatt服务发现
            success = client.gatt.discoverServices();
            if (success) {
                // 通知开始发现服务
                device.notifyState(0,
                        DeviceStateFlag.SERVICES_DISCOVERING, true,
                        DeviceStateFlag.SERVICES_DISCOVERED, false);
            }
        }

        // 刷新标记只生效一次
        device.bonded = false;
        // A missing gatt or a refused discoverServices both lead to failOrRetry(129); the refresh
        // flag is already cleared, so a retry discovers without refreshing the cache.
        if (!success) {
            this.failOrRetry(129);
        }
    }

    @Override
    public final void cancel(int status) {
        this.notifyServicesState(status);
        super.cancel(status);
    }

    @Override
    public final void fail(int status) {
        this.notifyServicesState(status);
        super.fail(status);
    }

    /**
     * 准备任务，先复位服务发现状态
     *
     * @return true 准备成功
     */
    @Override
    public final boolean timeout() {
        // The flags are cleared with 1003 before super.timeout decides on a retry; execute sets
        // them again when a new discovery call succeeds.
        this.notifyServicesState(1003);
        return super.timeout();
    }

    /**
     * Example: timeout passes 1003, so both SERVICES_DISCOVERING and SERVICES_DISCOVERED become
     * false.
     */
    public final void notifyServicesState(int position) {
        BleDevice device = this.client.device;

        // 成功时标记服务已发现，否则仅结束发现中状态
        if (position == 0) {
            device.notifyState(position, 
                DeviceStateFlag.SERVICES_DISCOVERING, false, 
                DeviceStateFlag.SERVICES_DISCOVERED, true);
        } else {
            device.notifyState(position, 
                DeviceStateFlag.SERVICES_DISCOVERING, false, 
                DeviceStateFlag.SERVICES_DISCOVERED, false);
        }
    }
}
