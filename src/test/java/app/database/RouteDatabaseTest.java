package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Range;

import com.pelvador.qbsdk.blekit.profile.client.zaldeza.GtModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouteDatabaseTest {

    // The app's SQLite helper creates gtlogger.db with its tables; a tracker and its downloaded
    // waypoints are stored as the download stores them and read back as the route list reads them.
    @Test
    public void storesWaypointsOfADeviceAndReadsThemBack() {
        SQLiteDatabase db = GtDbManager.instance.getDatabase();
        assertEquals("gtlogger.db", new File(db.getPath()).getName());
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name IN ('devices','waypoints','events')", null);
        assertEquals(3, tables.getCount());
        tables.close();

        DeviceRecord device = new DeviceRecord(GtModel.GT120B);
        device.deviceId = "0010-A1B2C3D4E5F6";
        RouteDatabase.addDeviceItem(db, device, false);
        long rowId = RouteDatabase.getDeviceRowId("0010-A1B2C3D4E5F6");
        assertTrue(rowId > 0);

        List<Waypoint> points = new ArrayList<>();
        points.add(point(1715767200000L, 25.033, 121.5654, 12.5, 1.5f)); // 2024-05-15 10:00 UTC
        points.add(point(1715940000000L, -33.8688, 151.2093, -3.25, 4.0f)); // 2024-05-17 10:00 UTC
        assertEquals(2, RouteDatabase.addWaypoints(db, rowId, points));

        List<Waypoint> read = RouteDatabase.queryWaypoints(rowId, null, null, null, 0, 0, 0, 0).waypoints;
        assertEquals(2, read.size());
        Waypoint second = read.get(1);
        assertEquals(1715940000000L, second.getTime());
        assertEquals(-33.8688, second.getLatitude(), 1e-9);
        assertEquals(151.2093, second.getLongitude(), 1e-9);
        assertEquals(-3.25, second.getAltitude(), 1e-9);
        assertEquals(4.0f, second.getSpeed(), 1e-6f);
        assertEquals(rowId, second.devRowId);

        // one route per day
        List routes = RouteDatabase.getRoutes(0, 1, rowId, new Range<>(0L, 0L), new Range<>(0, 0), true, false);
        assertEquals(2, routes.size());
        assertEquals(1715767200000L, ((Track) routes.get(0)).getStartTime());
    }

    private static Waypoint point(long time, double lat, double lon, double alt, float speed) {
        Waypoint p = new Waypoint();
        p.setTime(time);
        p.setLatitude(lat);
        p.setLongitude(lon);
        p.setAltitude(alt);
        p.setSpeed(speed);
        p.sessionId = 1;
        return p;
    }
}
