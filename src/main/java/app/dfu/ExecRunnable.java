/*
 * Captures a listener and a transfer state when constructed, so the hand-off can run later on
 * whatever thread executes the runnable. run passes the stored TransferState object, not a copy,
 * to handleFirmwareUpdateState.
 */
package app.dfu;


/**
 * Runnable that hands a TransferState to the UpdateStateListener.
 * All variants do the same.
 */
public final class ExecRunnable implements Runnable {
    /**
     * Only selects a switch branch. Every branch makes the same call, so any int value, including
     * ones outside 0 to 2, gives the same result.
     */
    public final int kind;
    public final UpdateStateListener manager;
    public final TransferState task;

    public ExecRunnable(UpdateStateListener delegate,
                        TransferState request,
                        int variant) {
        kind = variant;
        manager = delegate;
        task = request;
    }

    @Override
    public void run() {

        switch (kind) {
            case 0:
                UpdateStateListener callbackManager = manager;
                TransferState request = task;
                callbackManager.handleFirmwareUpdateState(request);
                break;
            case 1: {
                UpdateStateListener callbackManager2 = manager;
                TransferState request2 = task;
                callbackManager2.handleFirmwareUpdateState(request2);
                break;
            }

            case 2: {
                UpdateStateListener callbackManager3 = manager;
                TransferState request3 = task;
                callbackManager3.handleFirmwareUpdateState(request3);
                break;
            }

            default: {
                UpdateStateListener callbackManager4 = manager;
                TransferState request4 = task;
                callbackManager4.handleFirmwareUpdateState(request4);
                break;
            }
        }
    }
}
