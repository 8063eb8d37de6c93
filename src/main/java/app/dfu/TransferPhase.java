/*
 * Phase carried as the payload of a TransferState built with a phase, which sets its state to 2.
 */
package app.dfu;

public enum TransferPhase {
    UPLOADING,
    RESTARTING,
}
