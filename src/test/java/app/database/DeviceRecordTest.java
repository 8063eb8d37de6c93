package app.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.MatrixCursor;

import com.pelvador.qbsdk.blekit.profile.client.zaldeza.GtModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceRecordTest {

    // A device row stores its model as the code that GPX metadata and device ids use (G2S = 12)
    // and its peers as row ids in the extra column; both must read back as stored.
    @Test
    public void rowReadsBackModelAndPeers() {
        DeviceRecord peer = new DeviceRecord(GtModel.GW1);
        peer.rowId = 5;
        DeviceRecord record = new DeviceRecord(GtModel.G2S);
        record.deviceId = "0012-A1B2C3D4E5F6";
        record.addPeer(peer);

        ContentValues values = record.toContentValues();
        assertEquals(12, (int) values.getAsInteger("model"));

        String[] columns = {"_id", "flags", "deviceID", "model", "name", "alias", "capacity", "serial", "fwVer", "hwVer", "extra"};
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            row[i] = values.get(columns[i]);
        }
        row[0] = 2L;
        cursor.addRow(row);
        cursor.moveToFirst();

        DeviceRecord read = DeviceRecord.fromCursor(cursor);
        cursor.close();
        assertEquals(GtModel.G2S, read.model);
        assertArrayEquals(new long[] {5}, read.extra.peerRowIds);
    }
}
