/*
 * Extends the manager's state listener with a default, no-op exception callback.
 */
package app.messaging;

import ble.BleManager;
import errors.BleException;

public interface BleScanListener extends BleManager.StateListener
{
    default public void onBleException(BleException exception) {}
}
