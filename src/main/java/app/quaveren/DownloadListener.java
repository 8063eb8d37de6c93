/*
 * Callback for segment read tasks that forwards each successful read to its download session.
 * Under the session's lock it drops failed tasks silently, and logs and drops results that arrive
 * after an abort request or while the session is not open. Otherwise it passes the request's
 * layout segment, the request and the task status to onDownloadSegment.
 */
package app.quaveren;

import app.dfu.GtAccess;
import app.dralania.AbstractDownloadSession;
import app.ble.BleTask;
import app.ble.TaskState;
import app.ble.TaskCallback;
import tracklog.TrackSegment;
import sdk.App;

public final class DownloadListener implements TaskCallback
{

    @Override
    public final void onComplete(BleTask task)
    {
        final AbstractDownloadSession session = target;
        // Locking the session serialises this callback with any other code that synchronises on
        // the same session.
        synchronized (session)
        {
            if (task.state != TaskState.SUCCEEDED)
            {
            }
            else if (session.abortRequested)
            {
                App.logger.warn("c", "[DL%d] Aborted!", session.downloadType);
            }
            else if (!session.opened)
            {
                App.logger.error("c", "[DL%d] Not open!", session.downloadType);
            }
            else
            {
                GtAccess.ReadRequest readAction = (GtAccess.ReadRequest) task.getData(GtAccess.ReadRequest.class);
                ////
                final TrackSegment segment = readAction.layout;
                int status = task.status;
                session.onDownloadSegment(segment, readAction, status);
            }
        }
    }

    public final AbstractDownloadSession target;

    public DownloadListener(AbstractDownloadSession session)
    {
        target = session;
    }

}
