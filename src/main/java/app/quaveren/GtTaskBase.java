/*
 * Base for scan tasks that talk through Gw1Session. Inside a GtTrackSession all tasks share one
 * protocol object, and elsewhere each call builds a new one.
 */
package app.quaveren;

import app.dfu.GtAccess;
import app.dfu.GtClientService;
import app.dfu.ScanTask;
import app.dralania.Gw1Session;

public abstract class GtTaskBase extends ScanTask
{

    //  a zaldeza session shares one protocol instance
    @Override
    public final GtAccess createProtocol(GtClientService svc)
    {
        if (svc instanceof GtTrackSession)
        {
            GtTrackSession s = (GtTrackSession) svc;
            // The first task to ask creates the session's pollTask. Later tasks of the same
            // session get that same instance.
            if (s.pollTask == null) s.pollTask = new Gw1Session(svc);
            return s.pollTask;
        }
        else
        {
            return new Gw1Session(svc);
        }
    }

    ////

    public GtTaskBase(ScanTask.DeviceType devType, GtClientService svc)
    {
        super(devType, svc);
    }

}
