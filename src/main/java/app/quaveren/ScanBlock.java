/*
 * Header of a device-status block plus the ScanRecord2 entries LogParser built from it. toString
 * adds the entry count to the header text.
 */
package app.quaveren;

import app.dfu.RecordHeader;

import java.util.ArrayList;
import java.util.Locale;

public final class ScanBlock extends RecordHeader
{

    public final ArrayList items = new ArrayList(4);

    @Override
    public final String toString()
    {
        return String.format(Locale.US, "{%s, items=%d}", super.toString(), items.size());
    }


    public ScanBlock(RecordHeader.HeaderFields fields)
    {
        super(fields);
    }

}
