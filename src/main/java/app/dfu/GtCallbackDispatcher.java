package app.dfu;

import app.ble.BleTask;
import app.ble.GattConstantNames;
import app.ble.TaskCallback;
import app.ble.profile.ResultCallback;
import app.dralania.AbstractDownloadSession;
import sdk.App;

/**
 * Adapter implementing both TaskCallback and ResultCallback to dispatch
 * to a chained listener with the appropriate arguments.
 *
 * TaskCallback variants:
 * - type 0: onEraseFlashBlock
 * - other types: onWriteCommand
 *
 * ResultCallback variants:
 * - type 2: DFU clear result, restarts the device on success
 * - type 3: anchor check of a DownloadRole, then probe last record position
 * - other types: anchor check of a download session, then probe last record
 */
public final class GtCallbackDispatcher implements TaskCallback, ResultCallback {
    /**
     * Selects the branch in both onComplete and onResult; a value that is not handled falls
     * through to the default branch of each.
     */
    public final int type;
    /**
     * Passed on unchanged: logged as the block or command, passed to onStopUpdate, or used as the
     * anchor offset.
     */
    public final int block;
    /**
     * Cast to a different type in each branch, so the type code and the target must be chosen
     * together or a ClassCastException follows.
     */
    public final Object target;

    /**
     * Creates a dispatcher.
     *
     * @param block  value passed on (block, command or offset)
     * @param type   dispatch mode (see class javadoc)
     * @param target the callback or owner to dispatch to
     */
    public GtCallbackDispatcher(int block,
                                int type,
                                Object target) {
        this.type = type;
        this.block = block;
        this.target = target;
    }

    /**
     * Creates a dispatcher owned by a role.
     *
     * @param owner the owning Role
     * @param block value passed on (block, command or offset)
     * @param type  dispatch mode (see class javadoc)
     */
    public GtCallbackDispatcher(ScanTask owner,
                                int block,
                                int type) {
        this.type = type;
        target = owner;
        this.block = block;
    }

    /**
     * Only a finished task is reported; calls made while the task is still running are ignored.
     */
    @Override
    public void onComplete(BleTask task) {

        switch (type) {
            case 0: {
                // onEraseFlashBlock
                ResultCallback callback = (ResultCallback) target;
                // The erase status is delivered only once the task is done, through callWith with
                // no data and no result.
                if (task.state.isDone()) {
                    int status = task.status;
                    App.logger.info("GtAccess", "[GTR] onEraseFlashBlock, block=0x%x, status=%d",
                            block, status);
                    ResultCallback.callWith(callback, task.id, null, null, status);
                }
                break;
            }

            // The target here is a TaskCallback, and the same task object is handed to it, so the
            // next callback reads the status itself.
            default: {
                // onWriteCommand
                TaskCallback callback = (TaskCallback) target;
                if (task.state.isDone()) {
                    int state = task.status;
                    App.logger.info("GtAccess", "[GTR] onWriteCommand, cmd=0x%x, status=%s",
                            block, GattConstantNames.describe(GattConstantNames.gattErrorNames, state));
                    // A null target is allowed in this branch only; the erase branch passes its
                    // callback to callWith as it is.
                    if (callback != null) {
                        callback.onComplete(task);
                    }
                }
                break;
            }
        }
    }

    /**
     * The result object must match the type code: a Boolean for the anchor branches, since
     * unboxing a null result throws.
     */
    @Override
    public void onResult(long handle, byte[] data, Object result, int status) {

        switch (type) {
            case 2: {
                // DFU clear finished -- restart device on success
                DfuUpdater updater = (DfuUpdater) target;
                App.logger.info("i", "[DFU] Clear result=%d. Restart device if OK", status);
                // Runs before the status check, so the update is stopped on both success and
                // failure.
                updater.onStopUpdate(block);
                // The restart command is sent only on status 0 and with no callback, so its
                // outcome is not reported.
                if (status == 0) {
                    GtAccess access = updater.protocol;
                    String tag = "GtAccess";
                    App.logger.info("[GTR] restartDevice", tag);
                    access.writeAuxCommand16(0x800000, null);
                }
                break;
            }

            case 3: {
                // anchor verified, now probe last record position
                DownloadRole role = (DownloadRole) target;
                // The cast and unboxing throw if the result is null, even when the status is
                // non-zero.
                boolean anchorMatches = (Boolean) result;
                // A mismatch stores -1 as the range start instead of the block offset, for example
                // block 0x400 becomes -1.
                int startOffset = anchorMatches ? block : -1;
                if (!anchorMatches) {
                    String msg = "[DNL] flash data changed at last anchor!";
                    App.logger.error(msg, "k");
                }
                role.rangeStart = startOffset;
                String msg = "[DNL] probeLastRecordPosition";
                App.logger.error(msg, "k");
                // The record count read continues through dispatcher type 13 with the role as
                // owner.
                ResultCallback getter = role::onRecordCount;
                role.protocol.readRecordCount(getter);
                break;
            }

            default: {
                // anchor verified (session variant), now probe last record
                AbstractDownloadSession session = (AbstractDownloadSession) target;
                boolean anchorMatches = (Boolean) result;
                // Same rule as the role branch: the anchor offset is kept only when the check
                // matched, otherwise -1.
                int offset = anchorMatches ? block : -1;
                if (!anchorMatches) {
                    App.logger.info("c", "[DL%d] flash data changed at last anchor!", session.downloadType);
                }
                session.anchorIndex = offset;
                // The probe always runs, whether or not the anchor matched; only the stored index
                // differs.
                session.probeLastRecord();
                break;
            }
        }
    }
}
