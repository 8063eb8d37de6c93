/*
 * Static helpers over the SQLite tables devices, waypoints and events, used to store, look up and
 * aggregate device track data. Device rows are mirrored in two in-memory maps that are filled all
 * at once on first lookup and then kept in step by the add and remove methods. Waypoint reads are
 * paged by a time cursor and grouped into one list per device. getRoutes aggregates waypoints into
 * date-bucketed tracks, and can read boundary flags and fold tracks into CompositeTrack chains
 * through fetchWaypointFlags and mergeRouteGroups. When both map locks are held, deviceByRowId is
 * always taken before deviceByRowIdCache.
 */
package app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Range;

import files.FileUtil;

import com.pelvador.qbsdk.blekit.profile.client.zaldeza.GtModel;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import log.Logger;
import androidx.collection.ArrayMap;
import app.dfu.FirmwareCache;

// GtDbUtils

public abstract class RouteDatabase
{
    /**
     * Set to true only after loadDeviceItems fills both maps; it is read and written while
     * deviceByRowId is locked, and lookups use it to decide whether to load first.
     */
    public static boolean devicesLoaded;
    /**
     * Device records keyed by their database row id; all access is synchronized on this map.
     */
    public static final ArrayMap<Long, DeviceRecord> deviceByRowId = new ArrayMap<>();
    /**
     * Device records keyed by DeviceRecord.parseId of the device id, holding only devices whose
     * parsed id is above 0; all access is synchronized on this map.
     */
    public static final ArrayMap<Long, DeviceRecord> deviceByRowIdCache = new ArrayMap<>();

    /**
     * Returns DB when it is non-null and meets the request, otherwise a database from GtDbManager:
     * its writable database for write, or the helper's readable database, with null if opening
     * that fails.
     */
    public static SQLiteDatabase getDatabase(SQLiteDatabase DB, boolean write)
    {
        // A read-only handle passed in for a write is not reused; the code falls through and
        // fetches a writable one.
        if (DB != null && !(write && DB.isReadOnly()))
            return DB;
        GtDbManager manager = GtDbManager.instance;
        if (write)
            return manager.getDatabase();
        try
        {
            manager.ensureHelper();
            return manager.dbHelper.getReadableDatabase();
        }
        catch (Exception ex)
        {
            Logger.error("GtDbManager", "getReadableDatabase failed!", ex);
            return null;
        }
    }


    /**
     * Regroups tracks by label, in the order each label first appears, and folds consecutive
     * continuing tracks of one label into a CompositeTrack; tracks with the same label that were
     * apart in the input end up next to each other.
     */
    public static ArrayList mergeRouteGroups(ArrayList tracks)
    {
        // Maps each label to an entry whose key is that label's output list and whose value is the
        // CompositeTrack still open for appending, or null.
        LinkedHashMap groups = new LinkedHashMap();
        for (Track track : (ArrayList<Track>) tracks)
        {
            String label = track.getLabel();
            Map.Entry entry = (Map.Entry)groups.get(label);
            if (entry == null)
            {
                entry = new AbstractMap.SimpleEntry(new ArrayList(), null);
                groups.put(label, entry);
            }
            int val = track.getFirstFlags();
            int endVal = track.getLastFlags();
            // A track continues a chain when its first flags have bit 4, or bit 1 while its last
            // flags have bit 8. For label A with T1 (first flags 4), T2 (first flags 4) and T3
            // (flags 0), T1 opens composite C, T2 is appended to C, and T3 is added on its own,
            // giving [C, T3].
            if ((val & 4) != 0 || ((val & 1) != 0 && (endVal & 8) != 0))
            {
                CompositeTrack ct = (CompositeTrack)entry.getValue();
                if (ct != null)
                {
                    // append the track and reset the values derived from the children
                    ct.children.add(track);
                    // The waypoints, distance, count and boundary flags are cleared because the
                    // appended child makes them stale; id and sessionId are taken from the new
                    // last child.
                    ct.setWaypoints(null);
                    Track last = ct.getLastChild();
                    long devRowId = last.getId();
                    long session = last.sessionId;
                    ct.id = devRowId;
                    ct.distance = Double.NaN;
                    ct.count = 0;
                    ct.startFlags = 0;
                    ct.endFlags = 0;
                    ct.sessionId = session;
                    // Times are cleared only when the composite does not keep them.
                    if (!ct.keepTimes)
                    {
                        ct.startTime = 0;
                        ct.endTime = 0;
                    }
                }
                else
                {
                    ct = new CompositeTrack(track);
                    ((List)entry.getKey()).add(ct);
                    entry.setValue(ct);
                }
            }
            else
            {
                ((List)entry.getKey()).add(track);
                // A track that does not continue closes the open chain, so the next continuing
                // track with this label starts a new composite.
                entry.setValue(null);
            }
        }
        ArrayList merged = new ArrayList();
        // Labels come out in first-seen order because groups is a LinkedHashMap.
        for (Map.Entry me : ((Collection<Map.Entry>)groups.values())) {
            merged.addAll((Collection)me.getKey());
        }
        return merged;
    }
    /**
     * Deletes one device's waypoints whose time lies in the range, both ends included; errors are
     * logged and not rethrown.
     */
    public static void removeWaypoints(SQLiteDatabase DB, long devRowId, Range range)
    {
        String sql = "DELETE FROM waypoints WHERE devRowID=" + devRowId+" AND time BETWEEN " +
            range.getLower() + " AND " + range.getUpper();

        SQLiteStatement stmt = null;
        try
        {
            DB = getDatabase(DB, true);
            stmt = DB.compileStatement(sql);
            stmt.executeUpdateDelete();
        }
        catch (Exception ex)
        {
            Logger.error("GtDbUtils", "removeWaypointItems failed!", ex);
        }
        finally
        {
            FileUtil.closeQuietly(stmt);
        }
    }

    /**
     * Reads waypoints filtered by device, time, trim, download time and flag bits, and returns
     * them as one list per device together with a cursor for the next page.
     */
    public static Waypoint.WaypointGroup queryWaypoints(
        Long devRowId, Range timeRange, Range trimRange, Range uploadRange,
        int exFlag, int inFlag, long lastId, int limit)
    {
        long maxTime = 0;
        long timeStart = (timeRange != null) ? (Long) timeRange.getLower():0;
        long timeEnd = (timeRange != null) ? (Long) timeRange.getUpper():0;
        int trimStart = (trimRange != null) ? (Integer) trimRange.getLower():0;
        int trimEnd = (trimRange != null) ? (Integer) trimRange.getUpper():0;

        // A missing or nonpositive start becomes 1000 and a missing or nonpositive end becomes
        // now. With a null trimRange both trim bounds stay 0, so only rows with trim 0 match.
        if (timeStart <= 0) timeStart = 1000;
        if (timeEnd <= 0) timeEnd = System.currentTimeMillis();
        if (limit <= 0) limit = 10000;
        // A nonzero lastId overrides the start time, so a caller can page by passing back the id
        // from the previous result.
        if (lastId != 0) timeStart = lastId;


        ArrayList<String> params = new ArrayList<>();
        String groupBy;
        String where = "";
        // With no device id the rows are ordered by devRowID first, so each device's rows arrive
        // together for the split below.
        if (devRowId != null) {
            where = "devRowID=? AND ";
            params.add(Long.toString(devRowId));
            groupBy = "";
        }
        else  {
            groupBy = "devRowID,";
        }
        where += "time BETWEEN ? AND ? AND trim BETWEEN ? AND ?";

        params.add(Long.toString(timeStart));
        params.add(Long.toString(timeEnd));
        params.add(Long.toString(trimStart));
        params.add(Long.toString(trimEnd));

        // The lower download bound is raised to at least 0, and a nonpositive upper bound becomes
        // now.
        if (uploadRange != null) {
            long fixed = Math.max((Long) uploadRange.getLower(), 0);
            long upper = (Long) uploadRange.getUpper();
            if (upper <= 0) upper = System.currentTimeMillis();
            where += " AND dnlTime BETWEEN ? AND ?";
            params.add(Long.toString(fixed));
            params.add(Long.toString(upper));
        }
        // Rows with any exFlag bit set are dropped: with exFlag 4, flags 6 gives 6 & 4 = 4 and is
        // excluded.
        if (exFlag != 0) {
            where += " AND (flags & " + exFlag + ")=0";
        }
        // Rows must carry every inFlag bit: with inFlag 3, flags 7 passes (7 & 3 = 3) and flags 5
        // fails (5 & 3 = 1).
        if (inFlag != 0) {
            where += " AND (flags & " + inFlag + ")=" + inFlag;
        }
        String order = groupBy + "time ASC";
        String LIMIT = Integer.toString(limit);

        ArrayList<List<Waypoint>> waypoints = new ArrayList<>();
        List<Waypoint> items = new ArrayList<>();

        Cursor cursor = null;
        try
        {
            SQLiteDatabase DB = getDatabase(null, false);
            // The limit caps the whole result, not each device, and defaults to 10000 when
            // nonpositive.
            cursor = DB.query("waypoints", null, where, params.toArray(new String[0]), null, null, order, LIMIT);

            long lastDev = -1;
            while (cursor.moveToNext())
            {
                Waypoint wpt = Waypoint.fromCursor(cursor);
                long dateTime = wpt.getTime();
                long devID = wpt.devRowId;
                Logger.instance.write(Logger.Level.DEBUG, "GtDbUtils", "waypoint="+wpt, null);
                // A new inner list starts whenever the device changes, so rows for devices 3, 3, 5
                // become [[3, 3], [5]].
                if (devID != lastDev) {
                    items = new ArrayList<>();
                    waypoints.add(items);
                    lastDev = devID;
                }
                items.add(wpt);

                if (dateTime > maxTime) maxTime = dateTime;
            }

            // The next cursor is one past the newest time read; with no rows it stays at the
            // lastId passed in, or at 0.
            if (!waypoints.isEmpty())
                lastId = maxTime+1;
            if (waypoints.size() > 1)
                Collections.sort(waypoints, new ListTimeComparator());
        }
        catch (Exception ex)
        {
            Logger.error("GtDbUtils", "getWaypointItems failed!", ex);
        } finally
        {
            FileUtil.closeQuietly(cursor);
        }
        return new Waypoint.WaypointGroup(waypoints, lastId);
    }

    /**
     * Copies the flags of the waypoint at each route's start time (or end time when start is
     * false) into that route's startFlags or endFlags. DB must already be an open database,
     * because it is queried directly.
     */
    public static void fetchWaypointFlags(SQLiteDatabase DB, ArrayList routes, boolean start)
    {
        if (routes.isEmpty())
        {
            return;
        }

        HashMap<Long, Track> map = new HashMap<>(routes.size());
        // Every route is matched against the first route's device id, so all routes are expected
        // to belong to one device.
        StringBuilder sb = new StringBuilder("devRowID="+((Track)routes.get(0)).getId());
        sb.append(" AND (");
        for (int i=0; i<routes.size(); i++)
        {
            if (i != 0)
                sb.append(" OR ");

            Track item = (Track)routes.get(i);
            long timeInMillis = start ? item.getStartTime() : item.getEndTime();
            // Routes sharing a timestamp collide here, and only the last of them receives flags.
            map.put(timeInMillis, item);
            sb.append("time=").append(timeInMillis);
        }
        sb.append(')');
        String where = sb.toString();

        String[] columns = new String[] { "time", "flags" };
        Cursor cursor = null;
        try
        {
            cursor = DB.query("waypoints", columns, where, null, null, null, null);
            while (cursor.moveToNext())
            {
                long timeInMillis = cursor.getLong(0);
                int flags = cursor.getInt(1);
                Track item = map.get(timeInMillis);
                if (item != null)
                {
                    if (start)
                        item.startFlags = flags;
                    else
                        item.endFlags = flags;
                }
            }
        }
        catch (Exception ex)
        {
            Logger.error("GtDbUtils", "fetchRoutesWaypointFlags failed!", ex);
        }
        finally
        {
            FileUtil.closeQuietly(cursor);
        }
    }

    /**
     * Inserts a device, or updates the existing row that has the same device id, then puts the
     * result in both maps. An empty device id returns null; any database failure is logged and
     * also returns null.
     */
    public static DeviceRecord addDeviceItem(SQLiteDatabase DB, DeviceRecord item, boolean keepName)
    {
        String devIdStr = item.getDeviceId();
        if (TextUtils.isEmpty(devIdStr))
        {
            Logger.instance.write(Logger.Level.ERROR, "GtDbUtils", "[DB] addDeviceItem failed! deviceID is empty!", null);
            return  null;
        }

        try
        {
            DeviceRecord t;

            DB = getDatabase(DB, true);
            // The lookup searches the cached records, loading them first if needed, so dev is the
            // cached object itself and is changed in place.
            DeviceRecord dev = getDeviceItem(DB, devIdStr);
            if (dev == null)
            {
                // SQLiteDatabase.insert returns -1 on failure, so rowId can be -1 here.
                item.rowId = DB.insert("devices", null, item.toContentValues());
                t = item;
            }
            else
            {
                String[] args = new String[] {
                    devIdStr
                };

                // t is a snapshot of the old values taken before copyFrom overwrites dev.
                t = new DeviceRecord(dev);
                int flag = t.flags;

                long rowId = t.rowId;
                dev.copyFrom(item);
                dev.rowId = rowId;

                // The flags come from the old record, not from item, with bit 1 cleared: old flags
                // 5 become 4.
                dev.flags = flag & ~1;

                // keep the original alias
                if (keepName)
                {
                    item.alias = t.getAlias();
                    dev.alias = t.getAlias();
                }

                // The caller's item also gets the existing row id, although the returned record is
                // the cached dev.
                item.rowId = rowId;
                DB.update("devices", dev.toContentValues(), "deviceID=?", args);
                t = dev;
            }

            synchronized (deviceByRowId)
            {
                deviceByRowId.put(t.rowId, t);
            }

            // update deviceByRowIdCache
            long devId = DeviceRecord.parseId(devIdStr);
            if (devId > 0)
            {
                synchronized (deviceByRowIdCache) {
                    deviceByRowIdCache.put(devId, t);
                }
            }
            return t;
        }
        catch (Exception ex)
        {
            Logger.error("GtDbUtils", "addDeviceItem failed!", ex);
        }

        return null;
    }

    /**
     * Deletes the device's events with what=3 and inserts the given event in their place, storing
     * the new id in event.id. Returns true only when the insert yields an id other than -1. The
     * delete runs first, so a failed insert returns false with the old events already gone.
     */
    public static boolean replaceDeviceEvent(long rowId, EventRecord event)
    {
        try
        {
            SQLiteDatabase DB = getDatabase(null, true);
            event.devRowId = rowId;
            DB.delete("events", "devRowID=" + rowId + " AND what=3", null);
            event.id = DB.insert("events", null, event.toContentValues());
            if (event.id != -1)
                return true;
        }
        catch (Exception ex)
        {
            Logger.error("GtDbUtils", "removeDeviceItem failed!", ex);
        }
        return false;
    }


    /**
     * Writes all waypoints for one device in a single transaction and returns how many were
     * written, or 0 on any failure.
     */
    public static int addWaypoints(SQLiteDatabase DB, long rowId, List<Waypoint> waypoints)
    {
        try
        {
            DB = getDatabase(DB, true);
            DB.beginTransaction();
            for (Waypoint wpt : waypoints)
            {
                wpt.devRowId = rowId;
                // replaceOrThrow overwrites a row that conflicts on a unique constraint and throws
                // on any other error.
                DB.replaceOrThrow("waypoints", null, wpt.toContentValues());
            }

            // Without this call, endTransaction rolls back, so one failing waypoint discards the
            // whole batch.
            DB.setTransactionSuccessful();
            return waypoints.size();
        }
        catch (Exception ex)
        {
            Logger.error("GtDbUtils", "AddWaypointItems failed!", ex);
        }
        finally
        {
            if (DB != null)
                try { DB.endTransaction(); } catch (Exception ex) { /* ignore */ }
        }
        return 0;
    }

    /**
     * Reads only the in-memory map and never triggers a load, so it returns null before the first
     * load or for an unknown row id.
     */
    public static DeviceRecord getCachedDeviceItem(long rowId)
    {
        synchronized (deviceByRowId)
        {
            return deviceByRowId.getOrDefault(rowId, null);
        }
    }

    /**
     * Finds a device by a linear scan of the cached records; an empty id logs a warning and
     * returns null.
     */
    public static DeviceRecord getDeviceItem(SQLiteDatabase DB, String deviceID)
    {
        DeviceRecord ret = null;
        if (!TextUtils.isEmpty(deviceID))
        {
            synchronized (deviceByRowId)
            {
                // The load runs while deviceByRowId is locked, so concurrent first lookups load
                // only once; the lock is reentrant, which allows the nested lock inside
                // loadDeviceItems.
                if (!devicesLoaded)
                {
                    loadDeviceItems(DB);
                }
                for (DeviceRecord it : deviceByRowId.values())
                {
                    if (deviceID.equals(it.getDeviceId()))
                    {
                        ret = it;
                        break;
                    }
                }
            }
        }
        else Logger.instance.write(Logger.Level.WARN, "GtDbUtils", "[DB] getDeviceItem failed! deviceID is empty!", null);
        return ret;
    }

    /**
     * Rebuilds both maps from every row of devices and resolves each device's peer row ids into
     * peer records. An error while reading rows leaves the maps and devicesLoaded unchanged, so
     * the next lookup tries again.
     */
    public static void loadDeviceItems(SQLiteDatabase DB)
    {
        Cursor cursor = null;

        ArrayList<DeviceRecord> items = new ArrayList<>();
        // Every row is collected before peers are linked, so a peer is found even when its row
        // comes later in the cursor.
        Map<Long, DeviceRecord> denseMap = new HashMap<>();
        try
        {
            cursor = getDatabase(DB, false).query("devices", null, null, null, null, null, null);
            while (cursor.moveToNext())
            {
                DeviceRecord devItem = DeviceRecord.fromCursor(cursor);
                items.add(devItem);
                denseMap.put(devItem.rowId, devItem);
            }
            // Both maps are replaced while both locks are held, so no reader sees one map
            // refreshed and the other stale. Peer ids that have no matching row are skipped.
            synchronized (deviceByRowId)
            {
                synchronized (deviceByRowIdCache)
                {
                    deviceByRowId.clear();
                    deviceByRowIdCache.clear();
                    for (DeviceRecord item : items)
                    {
                        long[] relatedDevs = (long[]) item.extra.peerRowIds;
                        if (relatedDevs != null) {
                            for (long rid : relatedDevs) {
                                DeviceRecord _tmp = denseMap.get(rid);
                                if (_tmp != null)
                                    item.addPeer(_tmp);
                            }
                        }
                        deviceByRowId.put(item.rowId, item);

                        long devID = DeviceRecord.parseId(item.getDeviceId());
                        if (devID > 0) {
                            deviceByRowIdCache.put(devID, item);
                        }
                    }
                    devicesLoaded = true;
                }
            }
        }
        catch (Exception ex)
        {
            Logger.error("GtDbUtils", "getDeviceItems failed!", ex);
        }
        finally
        {
            FileUtil.closeQuietly(cursor);
        }
    }

    /**
     * Same search as getDeviceItem, but returns the row id, or -1 when the id is empty or no
     * device matches.
     */
    public static long getDeviceRowId(String devId)
    {
        if (!TextUtils.isEmpty(devId))
        {
            synchronized (deviceByRowId)
            {
                if (!devicesLoaded)
                {
                    loadDeviceItems(null);
                }
                for (DeviceRecord dev : deviceByRowId.values())
                {
                    if (devId.equals(dev.getDeviceId()))
                    {
                        return dev.rowId;
                    }
                }
            }
        }
        else Logger.instance.write(Logger.Level.WARN, "GtDbUtils", "[DB] getDeviceRowID failed! deviceID is empty!", null);
        return -1;
    }

    /**
     * Loads a track's waypoints, stores them on the track and returns them. A CompositeTrack
     * queries each child over the child's own time span and returns all the waypoints in one
     * sorted list.
     */
    public static Waypoint.WaypointGroup queryRouteWaypoints(Track route, Range timeRange, boolean bIgnoreFlags)
    {
        if (route instanceof CompositeTrack)
        {
            CompositeTrack mergedRoute = (CompositeTrack) route;
            List<Waypoint.WaypointGroup> grps = new ArrayList<>();
            for (Track r : Collections.unmodifiableList(mergedRoute.children)) {
                Range range = new Range(r.getStartTime(), r.getEndTime());
                long rid = r.getId();
                // Unless flags are ignored, waypoints with flag bit 1073741824 set are excluded.
                int exFlags = bIgnoreFlags ? 0 : 1073741824;
                // The caller's timeRange goes into queryWaypoints' trimRange slot, so it bounds
                // the trim column; null means trim 0 only. Each child is capped at 100000 rows.
                Waypoint.WaypointGroup grp = queryWaypoints(rid, range, timeRange, null, exFlags, 0, 0, 100000);
                r.setWaypoints(grp.waypoints);
                grps.add(grp);
            }

            long lastId = 0;
            List<Waypoint> lstWpt = Collections.emptyList();
            if (!grps.isEmpty())
            {
                // The merged group's cursor is the first child's; with no children it is 0 and the
                // list is empty.
                lastId = grps.get(0).id;
                lstWpt = grps.stream().flatMap(grp -> grp.waypoints.stream()).collect(Collectors.toList());
                // The combined list is reordered with LocationComparator(0).
                Collections.sort(lstWpt, new LocationComparator(0));
            }
            return new Waypoint.WaypointGroup(lastId, lstWpt);
        }

        Range range = new Range(route.getStartTime(), route.getEndTime());
        long rid = route.getId();
        int exFlags = bIgnoreFlags ? 0 : 1073741824;
        Waypoint.WaypointGroup grp = queryWaypoints(rid, range, timeRange, null, exFlags, 0, 0, 100000);
        route.setWaypoints(grp.waypoints);
        return grp;
    }

    /**
     * Deletes a known device's row, its firmware cache and its map entries. Unknown or empty ids
     * return without any change, and so does a delete that removes no row.
     */
    public static void removeDeviceItem(String deviceID)
    {
        if ( TextUtils.isEmpty(deviceID))
        {
            Logger.instance.write(Logger.Level.WARN, "GtDbUtils", "[DB] removeDeviceItem failed! deviceID is empty!", null);
            return;
        }

        // Only a device found in the maps is deleted; its record supplies the row id to remove
        // from deviceByRowId.
        DeviceRecord item = getDeviceItem(null, deviceID);
        if (item == null)
        {
            return;
        }

        String[] args = new String[] { deviceID };
        try
        {
            SQLiteDatabase DB = getDatabase(null, true);
            int deleted = DB.delete("devices", "deviceID=?", args);
            if (deleted == 0)
            {
                return;
            }

            // The firmware cache is removed only after the database row is really gone.
            FirmwareCache.deleteCache(deviceID);

            synchronized (deviceByRowId)
            {
                deviceByRowId.remove(item.rowId);
            }

            long devId = DeviceRecord.parseId(deviceID);
            synchronized (deviceByRowId)
            {
                synchronized (deviceByRowIdCache)
                {
                    deviceByRowIdCache.remove(devId);
                    // When a GW1 is removed, it is also removed from every other device's peer set and
                    // each changed device is saved again. Both locks are held for that whole time,
                    // deviceByRowId first.
                    if (item.model == GtModel.GW1)
                    {
                        // Only devices in deviceByRowIdCache are visited, so a device whose parsed
                        // id is 0 or less keeps this peer.
                        for (DeviceRecord _tmp : deviceByRowIdCache.values())
                        {
                            Set peers = _tmp.peers;
                            if (peers != null ? peers.remove(item) : false) {
                                addDeviceItem(DB, _tmp, false);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Logger.error("GtDbUtils", "removeDeviceItem failed!", ex);
        }
    }

    /**
     * Returns the flags of the device's waypoint row at time 0, or 0 when there is no such row or
     * the query fails.
     */
    public static int getDownloadPendingFlag(SQLiteDatabase DB, long devRowId)
    {
        int flags = 0;

        String[] params = new String[2];
        params[0] = Long.toString(devRowId);
        // Time 0 marks this row apart from real points; queryWaypoints turns a nonpositive start
        // into 1000, so its default range never returns this row.
        params[1] = "0";
        String where = "devRowID=? AND time=?";

        String[] columns = new String[]{ "flags" };
        Cursor cursor = null;
        try
        {
            cursor = getDatabase(DB, false).query("waypoints", columns, where, params, null, null, null);
            if (cursor.moveToNext())
            {
                flags = cursor.getInt(0);
            }
        }
        catch (Exception ex)
        {
            Logger.error("GtDbUtils", "getDownloadPendingFlag failed!", ex);
        }
        finally
        {
            FileUtil.closeQuietly(cursor);
        }
        return flags;
    }

    /**
     * Returns the device's waypoint with the largest time, or null when it has none or the query
     * fails.
     */
    public static Waypoint getLastWaypoint(SQLiteDatabase DB, long devRowID)
    {
        Cursor cursor = null;
        Waypoint dbItem = null;
        try
        {
            String[] params = new String[]{ Long.toString(devRowID) };
            String where = "devRowID=?";

            DB = getDatabase(DB, false);
            cursor = DB.query("waypoints", null, where, params, null, null, "time DESC");
            if (cursor.moveToNext())
            {
                dbItem = Waypoint.fromCursor(cursor);
            }
        }
        catch (Exception ex)
        {
            Logger.error("GtDbUtils", "getLastWaypoint failed!", ex);
        }
        finally
        {
            FileUtil.closeQuietly(cursor);
        }
        return dbItem;
    }

    // gets the max session id below 100000000; 0 when there is none, -1 on failure
    public static long getMaxSessionId(SQLiteDatabase DB, long rowID)
    {
        String[] params = new String[] {
            Long.toString(rowID),
            Integer.toString(100000000)
        };
        // An aggregate query returns one row even with no matches; its NULL maximum is read by
        // getLong as 0.
        String where = "devRowID=? AND session<?";

        String[] columns = new String[]{ "MAX(session)" };
        Cursor cursor = null;
        try
        {
            cursor = getDatabase(DB, false).query("waypoints", columns, where, params, null, null, null);
            if (cursor.moveToNext())
            {
                return cursor.getLong(0);
            }
            return 0;
        }
        catch (Exception ex)
        {
            Logger.error("GtDbUtils", "getMaxSessionID failed!", ex);
        } finally {
            FileUtil.closeQuietly(cursor);
        }
        return -1;
    }


    /**
     * Aggregates one device's waypoints into tracks bucketed by local date, one per bucket and
     * session, with start and end time, point count and summed distance. Bits in flags can add
     * boundary flags and merge tracks into composites.
     */
    public static List getRoutes(int flags, final int groupByFlags, long rowID, Range timeRange, Range trimRange, boolean ascending, boolean bIgnoreFlags)
    {
        // timeRange and trimRange must be non-null here; their bounds are unboxed directly.
        long timeStart = (Long) timeRange.getLower();
        long timeEnd = (Long) timeRange.getUpper();

        int trimStart = (int)trimRange.getLower();
        int trimEnd = (int)trimRange.getUpper();

        // Same defaults as queryWaypoints: a start of 1000 and an end of now.
        if (timeStart <= 0)
        {
            timeStart = 1000;
        }
        if (timeEnd <= 0)
        {
            timeEnd = System.currentTimeMillis();
        }
        int[] groupByMapping = GroupByMapping.ordinals;
        String GROUPBY = String.format("strftime('%%Y,%%m,%%d', %s/1000, 'unixepoch', 'localtime') AS DateGroup", "time");
        // groupByFlags is a 1-based index into the ordinals table. The mapped value 2 buckets by
        // month, 3 by week, 1 by year, and anything else by day; unused parts of the key are
        // written as -1, such as "YYYY,MM,-1" for month.
        switch (groupByMapping[groupByFlags - 1]){
            case 2:
                GROUPBY = String.format("strftime('%%Y,%%m,-1', %s/1000, 'unixepoch', 'localtime') AS DateGroup", "time");
                break;

            case 3:
                // %W is the SQLite week of the year, counting weeks from Monday.
                GROUPBY = String.format("strftime('%%Y,-1,%%W', %s/1000, 'unixepoch', 'localtime') AS DateGroup", "time");
                break;

            case 1:
                GROUPBY = String.format("strftime('%%Y,-1,-1', %s/1000, 'unixepoch', 'localtime') AS DateGroup", "time");
                break;
        }

        String EX_COND = "";
        // Unless flags are ignored, waypoints carrying bit 1073741824 are left out of every
        // bucket.
        if (!bIgnoreFlags)
        {
            EX_COND = String.format(Locale.US,
                "AND (%s & %d)=0",
                "flags", 1073741824);
        }

        // With bit 0x10000 set, sessions are not part of the grouping, so each date bucket
        // produces a single track.
        boolean mergeSessions = (flags & 0x10000) != 0;
        String session = mergeSessions ? "" : String.format(Locale.US, ", %s", "session");
        String order = ascending ? "" : "DESC";
        // time is stored in milliseconds and divided by 1000 for strftime's unixepoch. An empty
        // ascending string leaves SQLite's default ascending order.
        String sql = String.format(Locale.US,
            "SELECT %s, %s, MIN(%s), MAX(%s), COUNT(%s), SUM(%s) FROM %s "+
            "WHERE %s=%d "+
            "AND (%s BETWEEN %d AND %d) "+
            "AND (%s BETWEEN %d AND %d) "+
            "%s "+
            "%s "+
            "GROUP BY DateGroup%s ORDER BY %s %s",
                GROUPBY, "session", "time", "time", "devRowID", "distance",
                "waypoints",
                "devRowID", rowID,
                "time", timeStart, timeEnd,
                "trim", trimStart, trimEnd,
                "",
                EX_COND, session,
                "time", order);
        Cursor cursor = null;
        List routes = new ArrayList();
        try
        {
            SQLiteDatabase DB = getDatabase(null, false);
            cursor = DB.rawQuery(sql, null, null);
            while (cursor.moveToNext())
            {
                String date = cursor.getString(0);
                long session2 = cursor.getLong(1);
                long timeStart2 = cursor.getLong(2);
                long timeEnd2 = cursor.getLong(3);
                int points = cursor.getInt(4);
                double distance = cursor.getDouble(5);
                // With merged sessions the session column comes from an arbitrary row of the
                // bucket, so it is replaced by -1.
                if (mergeSessions) session2 = -1;

                Track item = new Track(rowID, date, session2, timeStart2, timeEnd2, points, distance, true);
                routes.add(item);
            }

            // Bit 1 reads start flags; bit 2 also reads start flags, then end flags, and merges
            // the tracks. With flags = 2, both flag kinds are fetched and composites are built.
            if ((flags & 3) != 0)
            {
                fetchWaypointFlags(DB, (ArrayList) routes, true);
                if ((flags & 2) != 0) {
                    fetchWaypointFlags(DB, (ArrayList) routes, false);
                    routes = mergeRouteGroups((ArrayList) routes);
                }
            }
        }
        catch (Exception ex)
        {
            Logger.error("GtDbUtils", "getRoutes failed!", ex);
            // On failure the result is an immutable empty list, so callers cannot add to it.
            routes = Collections.emptyList();
        }
        finally
        {
            FileUtil.closeQuietly(cursor);
        }
        return routes;
    }
}
