/*
 * Turns a raw read result into a typed value for the wrapped callback. Kind picks one of three
 * handlers. On GATT_SUCCESS each handler runs the decoder on the key bytes; it then logs the
 * outcome and forwards the value with the original time, key and status. Kind 0 gives a Boolean
 * unlock flag, kind 1 a DeviceStatus and every other kind a DeviceInfo. The decoder's own kind
 * must match, because the handlers cast its result.
 */
package app.dfu;

import android.bluetooth.BluetoothGatt;

import app.ble.profile.ResultCallback;

import app.dralania.DeviceInfo;
import app.dralania.DeviceStatus;

import sdk.App;

public final class ReadResultCallback2 implements ResultCallback {

    public final ResultCallback callback;
    public final GtAccess.Decoder parser;
    public final int kind;

    /**
     * The ValueDecoder passed here should use the same kind value, or the casts in the handlers
     * fail.
     */
    public ReadResultCallback2(ValueDecoder parser, ResultCallback callback, int kind){
        this.kind = kind;
        this.parser = parser;
        this.callback = callback;
    }

    @Override
    public void onResult(long time, byte[] key, Object data, int status) {
        // Any kind other than 0 or 1, including negatives, takes the DeviceInfo path.
        switch(kind){
            case 0 :
                onResult0(time, key, data, status);
                break;
            case 1 :
                onResult1(time, key, data, status);
                break;
            default :
                onResult2(time, key, data, status);
                break;
        }
    }

    private void onResult0(long writeTime, byte[] key, Object data, int code){
        ResultCallback callback = this.callback;
        // The short-circuit keeps the decoder from running on a failed read, which then reports
        // false; on success the decoder's Boolean is unboxed.
        boolean isUnlocked = code == BluetoothGatt.GATT_SUCCESS && (boolean) parser.decode(key);
        App.log.debug("GtAccess", "[GTR] onReadAuthState, isUnlocked=%b, status=%d", isUnlocked, code);
        ResultCallback.callWith(callback, writeTime, key, isUnlocked, code);
    }

    private void onResult1(long writeTime, byte[] key, Object data, int code){
        ResultCallback callback = this.callback;
        // On a failed read null is forwarded; a successful read can also forward null when
        // ValueDecoder finds fewer than 18 bytes.
        DeviceStatus gwState = code == BluetoothGatt.GATT_SUCCESS?
                (DeviceStatus) parser.decode(key): null;
        App.log.debug("a", "[GWR] readAuthStateEx, status=%d, gwState=%s", code, gwState);
        ResultCallback.callWith(callback, writeTime, key, gwState, code);
    }

    private void onResult2(long writeTime, byte[] key, Object data, int code){
        ResultCallback callback = this.callback;
        // Same pattern as above, with null also coming from ValueDecoder for payloads under 14
        // bytes.
        DeviceInfo dlState = code == BluetoothGatt.GATT_SUCCESS?
                (DeviceInfo) parser.decode(key): null;
        App.log.debug("a", "[GWR] readCutInState, status=%d, dlState=%s", code, dlState);
        ResultCallback.callWith(callback, writeTime, key, dlState, code);
    }
}
