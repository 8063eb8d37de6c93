/*
 * A parsed scan-log block for one device, tagged with its address. The static cache maps addresses
 * to DeviceState across parses.
 */
package app.quaveren;

import app.dfu.RecordHeader;
import app.dfu.TrackParser;

import java.util.HashMap;

public final class DeviceRecord extends TrackParser
{

    public long btAddress;

    ////

    //  device state per address
    public static final HashMap cache = new HashMap();

    public DeviceRecord(RecordHeader.HeaderFields fields)
    {
        super(fields);
    }

}
