package androidx.navigation;

import android.app.Activity;

/**
 * The screen that asks the user to switch Bluetooth on: ble.BleManager.enableBluetooth starts the
 * system prompt from it (request code 500), so its onActivityResult gets the answer. One of the
 * three fields is set.
 */
public final class BleEnableCallback {
    public final Activity activity;
    public final androidx.fragment.app.Fragment supportFragment;
    public final android.app.Fragment fragment;

    public BleEnableCallback(Activity activity) {
        this.activity = activity;
        this.supportFragment = null;
        this.fragment = null;
    }

    public BleEnableCallback(androidx.fragment.app.Fragment fragment) {
        this.activity = null;
        this.supportFragment = fragment;
        this.fragment = null;
    }

    public BleEnableCallback(android.app.Fragment fragment) {
        this.activity = null;
        this.supportFragment = null;
        this.fragment = fragment;
    }
}
