/*
 * Relays profile callbacks through a handler queue. Each ProfileTask method packs its arguments
 * into a Payload, or into the message's integer fields, and passes them to enqueue with a code
 * from 0 to 5. When handleCallbackMessage runs, it unpacks the message by that code and calls the
 * same method on the target listener. The codes are 0 for connection state, 1 for battery, 2 for
 * device info, 3 for data, 4 for profile ready and 5 for notification enabled. Integers and flags
 * travel in arg1 and arg2, and objects travel in the Payload.
 */
package app.messaging;

import android.os.Message;

import app.ble.profile.BleClientProfile;
import app.util.callback.HandlerQueue;
import ble.BleDevice;
import ble.ConnectionState;
import ble.DeviceInfo;

import java.util.UUID;

public final class BleCommandHandler extends HandlerQueue implements ProfileTask {

    /**
     * Casts the target to ProfileTask and picks a branch by message.what. Any code outside 0 to 5
     * returns false without calling the listener, and each known code returns true. For example,
     * what 3 calls onDataUpdated with the payload's first item as the profile, its second as the
     * UUID and its third as the raw value.
     */
    @Override
    public final boolean handleCallbackMessage(Object target, Message message) {
        ProfileTask listener = (ProfileTask) target;
        int what = message.what;
        boolean handled = true;
        if (what != 0) {
            if (what != 1) {
                if (what != 2) {
                    if (what != 3) {
                        if (what != 4) {
                            if (what != 5) {
                                handled = false;
                            } else {
                                Payload payload = (Payload) message.obj;
                                BleClientProfile profile = (BleClientProfile) payload.first;
                                UUID uuid = (UUID) payload.second;
                                boolean enabled;
                                // The flag comes back from arg1, where 1 means enabled. Any value
                                // of 1 or more reads as true, and zero or a negative value reads
                                // as false.
                                if (message.arg1 >= 1) {
                                    enabled = true;
                                } else {
                                    enabled = false;
                                }

                                listener.onSetNotificationEnabled(profile, uuid, enabled, message.arg2);
                            }
                        } else {
                            Payload payload = (Payload) message.obj;
                            // The second payload item is passed on as a plain Object without a
                            // cast, and the status comes from arg1.
                            listener.onProfileReady((BleClientProfile) payload.first, payload.second, message.arg1);
                        }
                    } else {
                        Payload payload = (Payload) message.obj;
                        listener.onDataUpdated((BleClientProfile) payload.first, (UUID) payload.second, payload.third);
                    }
                } else {
                    Payload payload = (Payload) message.obj;
                    listener.onDeviceInfoUpdated((BleClientProfile) payload.first, (DeviceInfo) payload.second);
                }
            } else {
                // Battery messages carry the profile itself as obj, with no Payload, and the
                // status in arg1.
                listener.onBatteryUpdated((BleClientProfile) message.obj, message.arg1);
            }
        } else {
            Payload payload = (Payload) message.obj;
            int stateIndex = message.arg1;
            // The state travels as an index into the enum constants; out of range gives null
            ConnectionState[] states = ConnectionState.values();
            listener.onConnectionStateChange((BleClientProfile) payload.first, (BleDevice) payload.second, stateIndex >= 0 && stateIndex < states.length ? states[stateIndex] : null, message.arg2);
        }

        return handled;
    }

    @Override
    public final void onConnectionStateChange(BleClientProfile profile, BleDevice device, ConnectionState state, int status) {
        Payload payload = new Payload(profile, device);
        // Reads state.value, so state must not be null. The status goes in arg2.
        this.enqueue(payload, 0, state.value, status);
    }

    @Override
    public final void onDeviceInfoUpdated(BleClientProfile profile, DeviceInfo info) {
        Payload payload = new Payload(profile, info);
        this.enqueue(payload, 2, 0, 0);
    }

    @Override
    public final void onSetNotificationEnabled(BleClientProfile profile, UUID uuid, boolean enabled, int status) {
        Payload payload = new Payload(profile, uuid);
        this.enqueue(payload, 5, enabled ? 1 : 0, status);
    }

    @Override
    public final void onDataUpdated(BleClientProfile profile, UUID uuid, Object value) {
        Payload payload = new Payload(profile, uuid, value);
        this.enqueue(payload, 3, 0, 0);
    }

    @Override
    public final void onBatteryUpdated(BleClientProfile profile, int status) {
        // The profile is enqueued directly rather than wrapped, which matches the code-1 branch
        // that casts obj straight to BleClientProfile.
        this.enqueue(profile, 1, status, 0);
    }

    @Override
    public final void onProfileReady(BleClientProfile profile, Object value, int status) {
        Payload payload = new Payload(profile, value);
        // Here the status goes in arg1, while the notification message puts its status in arg2.
        this.enqueue(payload, 4, status, 0);
    }
}
