/*
 * Stores the blocks of a GW1 download on its own handler thread: the session queues slices of whole
 * blocks, process (UploadTask) parses them, and commits go through saveGroups (waypoints per tracker
 * address, each tracker listed as a sub-device of the gateway) and saveCheckpoint (the anchor of the
 * next download). Messages: 0 resets (arg1 1 = interrupted), 1 adds slices, 2 marks the end.
 */
package app.quaveren;

import android.database.sqlite.SQLiteDatabase;
import android.os.Message;

import app.database.GtDbManager;
import app.database.RouteDatabase;
import app.database.Waypoint;
import app.dfu.FirmwareCache;
import app.dralania.AbstractDownloadSession;
import app.dralania.ScanRecord2;
import app.zaldeza.AnchorEntry;
import ble.BleHandler;
import tracklog.TrackSegment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SegmentProcessor implements BleHandler.HandlerCallback
{

    public final AbstractDownloadSession session;

    public final List segments = new ArrayList();

    //  reused by LogParser.parseBlocks
    public final ArrayList blockBuffer = new ArrayList();

    public final AtomicBoolean stopRequested = new AtomicBoolean();

    public final BleHandler handler;

    public SQLiteDatabase database;

    public TrackSegment lastSegment;

    //  bytes processed
    public int progress;

    public boolean finished;

    public boolean completed;

    public SegmentProcessor(AbstractDownloadSession session)
    {
        this.session = session;
        handler = new BleHandler(2, this);
    }

    public abstract void process();

    public void reset(boolean interrupted)
    {
        stopRequested.set(interrupted);
        segments.clear();
        lastSegment = null;
        progress = 0;
        finished = false;
        completed = false;
    }

    //  a pass in progress stops at its next segment; queued slices are dropped
    public final void restart(boolean interrupted)
    {
        stopRequested.set(true);
        handler.removeMessages();
        handler.sendMessage(0, interrupted ? 1 : 0, 0, null);
    }

    public final void queue(List slices)
    {
        if (!slices.isEmpty()) handler.sendMessage(1, 0, 0, slices);
    }

    public final void finish()
    {
        handler.sendMessage(2, 0, 0, null);
    }

    @Override
    public final boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 0:
                reset(msg.arg1 == 1);
                database = GtDbManager.instance.getDatabase();
                return true;
            case 1:
                segments.addAll((List) msg.obj);
                process();
                return true;
            case 2:
                finished = true;
                process();
                return true;
            default:
                return false;
        }
    }

    /**
     * Stores each address's waypoints under the tracker's device row (added when new), stamped with
     * the download's batch time.
     */
    public final void saveGroups(HashMap groups)
    {
        app.database.DeviceRecord gateway = session.characteristics.device;
        if (!RouteDatabase.devicesLoaded) RouteDatabase.loadDeviceItems(database);
        for (Object o : groups.entrySet())
        {
            Map.Entry group = (Map.Entry) o;
            long address = (Long) group.getKey();
            List waypoints = (List) group.getValue();
            app.database.DeviceRecord tracker;
            synchronized (RouteDatabase.deviceByRowIdCache)
            {
                tracker = RouteDatabase.deviceByRowIdCache.get(address);
            }
            if (tracker == null)
            {
                ScanRecord2 scan = new ScanRecord2(address);
                tracker = new app.database.DeviceRecord(scan.getModel());
                tracker.deviceId = scan.getModelId();
            }
            if (gateway != null) tracker.addPeer(gateway);
            tracker = RouteDatabase.addDeviceItem(database, tracker, true);
            if (tracker == null) continue;
            for (Object point : waypoints) ((Waypoint) point).dnlTime = session.startTime;
            RouteDatabase.addWaypoints(database, tracker.rowId, waypoints);
        }
    }

    //  the first 8 bytes of the last block stored and its index become the session's anchor
    public final void saveCheckpoint(TrackSegment segment)
    {
        FirmwareCache cache = session.cache;
        if (segment == null || segment.size < 8 || cache == null || cache.entries == null) return;
        AnchorEntry entry = cache.entries.entries[session.downloadType];
        entry.lastAnchor = segment.index;
        entry.anchorData = Arrays.copyOf(segment.data, 8);
        cache.entries.dirty = true;
        cache.entries.saveToFile();
    }

}
