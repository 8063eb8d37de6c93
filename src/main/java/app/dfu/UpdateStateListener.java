/*
 * Receives the states of a firmware update (DfuUpdater): started (state 1), phase (state 2, the
 * TransferPhase in payload) and ended (state 0), each with its status. The command dialog's
 * DeviceCallbackHandler is the one that shows them.
 */
package app.dfu;

public interface UpdateStateListener {
    void handleFirmwareUpdateState(TransferState result);
}
