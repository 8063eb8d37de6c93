/*
 * Routes scan events by kind: kind 0 passes each to the BleManager worker as message 200; other
 * kinds update the target ScanOperation and forward the event to its callback, if one is set.
 */
package ble;

import app.ble.ScanOperation;

public final class DispatchCallback implements ScanCallback2
{
    public final int kind; public final Object target;

    public DispatchCallback(final int kind, final Object target) {
        this.kind = kind; this.target = target;
    }

    @Override
    public final void onResult(final ScanResultEvent event)
    {
        switch (kind)
        {
            case 0:
                ((BleManager) target).worker.sendMessage(200, 0, 0, event);
                break;

            default:
                // A type 1 event stores its status in scanCount; a type 3 event ends the
                // operation, succeeding when that stored value is 0 and otherwise passing it to
                // failOrRetry.
                if (event.type == 1)
                {
                   ((ScanOperation) target).scanCount = event.status;
                }
                else if (event.type == 3)
                {
                    int scanCount = ((ScanOperation) target).scanCount;
                    if (scanCount == 0) {
                        ((ScanOperation) target).succeed();
                    } else {
                        ((ScanOperation) target).failOrRetry(scanCount);
                    }
                }

                ScanCallback2 callback = ((ScanOperation) target).callback;
                if (callback != null) {
                    callback.onResult(event);
                }
        }
    }
}
