/*
 * Receives each scan event that BaseScanner posts on the main thread.
 */
package ble;

public interface ScanCallback2 {
    void onResult(ScanResultEvent event);
}
