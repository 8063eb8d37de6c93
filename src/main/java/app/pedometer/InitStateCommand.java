/*
 * Moves the DfuUpdater to its init state when a command completes with status 0; any other status
 * leaves the state unchanged.
 */
package app.pedometer;

import device.UpdateState;

public final class InitStateCommand extends QbProtocol.CommandCallback {
    public final DfuUpdater owner;

    public InitStateCommand(DfuUpdater updater) {
        owner = updater;
    }

    @Override
    public final void onResult(long sequence, byte[] data, Object context, int status) {
        if (status == 0) {
            owner.state = UpdateState.STATE_INIT;
        }
    }
}
