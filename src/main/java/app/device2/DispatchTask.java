/*
 * Runs one posted action chosen by type, casting payload and argument to whatever that case needs.
 * CallableTask uses type 0 to deliver a Callable's result on the main thread.
 */
package app.device2;

import android.bluetooth.BluetoothGattCharacteristic;

import app.ble.BleManager;
import app.ble.BleTask;
import app.ble.ConnectionHolder;
import app.dralania.AbstractDownloadSession;
import app.dfu.DownloadRole;
import ble.BaseScanner;
import ble.ScanResult2;
import ble.ScanResultEvent;
import app.support.ProgressListener;
import app.support.ProgressState;
import tracklog.TrackSegment;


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
        // The cases are 0 result callback, 1 scanner result, 2 DownloadRole segment, 3 progress, 4
        // download session segment and 5 GATT characteristic change; any other value enqueues
        // argument as a BleTask on a BleManager payload. A payload or argument of the wrong type
        // throws ClassCastException.
        switch (this.type) {
            case 0 -> ((BackgroundExecutor.ResultCallback) this.payload).onResult(this.argument);
            case 1 -> {
                BaseScanner scanner = (BaseScanner) this.payload;
                ScanResult2 result = (ScanResult2) this.argument;
                ScanResultEvent event = new ScanResultEvent(2, result, 0);
                scanner.callback.onResult(event);
            }
            case 2 -> {
                DownloadRole adapter = (DownloadRole) this.payload;
                // Cases 2 and 4 pass the receiver's own current buffer or segment along with 0,
                // not a value supplied by the poster.
                adapter.onSegment((TrackSegment) this.argument, adapter.currentBuffer, 0);
            }
            case 3 -> ((ProgressListener) this.payload).onProgress((ProgressState) this.argument);
            case 4 -> {
                AbstractDownloadSession session = (AbstractDownloadSession) this.payload;
                session.onDownloadSegment((TrackSegment) this.argument, session.currentSegment, 0);
            }
            case 5 -> ((ConnectionHolder) this.payload).dispatchChange((BluetoothGattCharacteristic) this.argument);
            default -> ((BleManager) this.payload).enqueue((BleTask) this.argument);
        }

    }
}
