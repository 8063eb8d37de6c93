/*
 * Client service session whose roles are a device-status poller and a download session. It keeps
 * the Gw1Session protocol in pollTask, which GtTaskBase creates on first use and shares.
 */
package app.quaveren;

import app.dralania.DralaNiaPoller;
import app.dralania.Dnl2Session;
import app.dralania.Gw1Session;
import app.dfu.GtClientService;
import app.dfu.ScanTask;
import ble.BleUuids;

public final class GtTrackSession extends GtClientService
{

    public GtTrackSession()
    {
        super(BleUuids.SERVICE_UUID_G);
    }

    @Override
    public final ScanTask[] createRoles() {
        return new ScanTask[]{
            new DralaNiaPoller(this),
            new Dnl2Session(this),
        };
    }

    ////

    public Gw1Session pollTask;

    @Override
    public final void reset()
    {
        super.reset();
    }

}
