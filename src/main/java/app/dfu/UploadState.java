package app.dfu;

/**
 * Firmware upload state enum with associated TransferPhase.
 */
public enum UploadState {
    /**
     * NONE has no phase, so phase can be null.
     */
    NONE(null),
    UPLOADING(TransferPhase.UPLOADING),
    RESTARTING(TransferPhase.RESTARTING);

    public final TransferPhase phase;

    UploadState(TransferPhase mappedStatus) {
        phase = mappedStatus;
    }
}
