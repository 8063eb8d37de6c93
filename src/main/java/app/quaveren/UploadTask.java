/*
 * Consumes downloaded track segments for one of two sessions, fixed by the constructor: mode 0 for
 * a Dnl2Session and mode 1 for a DralaNiaPoller. process drains the inherited segments list through
 * LogParser.parseBlocks, reports progress and fresh results to the session, and buffers parsed
 * items in pending. Once finished is set or 32 items are pending, the items are grouped into
 * per-address waypoint lists and written with saveGroups, and the last useful segment is saved as
 * a checkpoint. The first pass after finished also sends notifyDone(0) once.
 */
package app.quaveren;

import app.database.Waypoint;
import app.dfu.TrackParser;
import app.dralania.AbstractDownloadSession;
import app.dralania.DralaNiaPoller;
import app.dralania.Dnl2Session;
import app.dralania.ScanRecord2;
import app.zaldeza.ProbeState;
import tracklog.TrackSegment;
import sdk.App;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class UploadTask extends SegmentProcessor
{

    public UploadTask(Dnl2Session o)
    {
        super(o);
        // Mode 0 keeps DeviceRecord blocks, whose items are already waypoints.
        mode = 0;
        sink = o;
    }

    public UploadTask(DralaNiaPoller o)
    {
        super(o);
        // Mode 1 keeps ScanBlock entries, which become waypoints only if they carry a location.
        mode = 1;
        sink = o;
    }

    public final int mode;

    public final AbstractDownloadSession sink;

    /**
     * Holds DeviceRecord objects in mode 0 and ScanRecord2 objects in mode 1 until the next
     * commit.
     */
    public final ArrayList pending = new ArrayList();

    /**
     * Maps an address to the list of waypoints written for it. The map is rebuilt at every commit
     * and cleared afterwards.
     */
    public final HashMap grouped = new HashMap();

    @Override
    public final void reset(boolean interrupted)
    {
        // Both modes reset identically: after the superclass reset, uncommitted pending items and
        // any grouping are discarded.
        switch (mode)
        {
            case 0:
            {
                super.reset(interrupted);
                pending.clear();
                grouped.clear();
                break;
            }
            default:
            {
                super.reset(interrupted);
                pending.clear();
                grouped.clear();
                break;
            }
        }
    }

    @Override
    public final void process()
    {
        final HashMap grouped = this.grouped;
        final ArrayList logs = this.blockBuffer;
        final ArrayList pending = this.pending;
        final AtomicBoolean shouldStop = stopRequested;
        final List segments = this.segments;

        int cFound;
        switch (mode)
        {
            case 0:
            {
                final Dnl2Session sinkDnl2 = (Dnl2Session) sink;
                cFound = 0;
                ArrayList processed = new ArrayList();
                ArrayList results = new ArrayList();
                ArrayList moves = new ArrayList();
                for (TrackSegment payload : (List<TrackSegment>) segments)
                {
                    // Returning here skips removeAll and every later step, so the segments of this
                    // pass stay queued and nothing is reported or committed.
                    if (shouldStop.get()) return;

                    // A stopped sink (NONE) gets no parsing, but its segments are still counted toward
                    // progress and removed.
                    if (sinkDnl2.state != ProbeState.NONE)
                    {
                        // parseBlocks reuses blockBuffer, so the records are copied into results
                        // right away.
                        for (Object parsed : LogParser.parseBlocks(database, payload, logs))
                        {
                            if (parsed instanceof DeviceRecord)
                            {
                                TrackParser blocks = (DeviceRecord) parsed;
                                results.add(blocks);
                                moves.addAll(blocks.items);
                            }
                        }

                        // lastSegment follows the most recent non-empty segment whose single
                        // parsed block gave a non-zero type, and becomes the checkpoint at commit.
                        if (!payload.isEmpty() && payload.blockType != 0) lastSegment = payload;
                    }

                    processed.add(payload);
                    cFound += payload.size;
                }

                // Taken segments are removed only after the loop, so the list is not modified
                // while it is being iterated.
                segments.removeAll(processed);
                pending.addAll(results);

                if (!shouldStop.get())
                {
                    if (cFound != 0)
                    {
                        // progress accumulates across calls. For example, progress 100 with
                        // segments of size 20 and 30 reports 150.
                        int newProgress = progress += cFound;
                        AbstractDownloadSession session = sinkDnl2;
                        session.reportProgress(newProgress);

                        // moves holds the waypoints of every record from this pass, flattened, and
                        // is sent as the live result.
                        if (!moves.isEmpty()) session.notifyResults(moves);
                    }

                    //  commit upload when finished or if pending queue is full
                    boolean requireCommit = (finished
                        || (pending.size() >= 32));
                    if (requireCommit)
                    {
                        if (!pending.isEmpty())
                        {
                            grouped.clear();
                            for (DeviceRecord dev: (ArrayList<DeviceRecord>) pending)
                            {
                                if (dev.items.isEmpty()) continue;  //  prevent upload with empty array

                                // Records with the same address are merged into one list, so two
                                // blocks for one device are saved as a single group.
                                long addr = dev.btAddress;
                                List entry = (List) grouped.get(addr);
                                if (entry == null)
                                {
                                    entry = new ArrayList();
                                    grouped.put(addr, entry);
                                }
                                entry.addAll(dev.items);
                            }

                            saveGroups(grouped);
                            grouped.clear();
                        }

                        // The checkpoint is saved on every commit, even when nothing was pending,
                        // and lastSegment may be null at that point.
                        saveCheckpoint(lastSegment);
                        pending.clear();
                        lastSegment = null;
                    }


                    //  signal for success action
                    if (!completed && finished)
                    {
                        completed = true;
                        sinkDnl2.notifyDone(0);
                    }
                }
            }
            break;

            default:
            {
                final DralaNiaPoller sinkPolling = (DralaNiaPoller) sink;
                cFound = 0;
                ArrayList processed = new ArrayList();
                ArrayList results = new ArrayList();
                for (TrackSegment payload : (List<TrackSegment>) segments)
                {
                    if (shouldStop.get()) return;

                    if (sinkPolling.state != ProbeState.NONE)
                    {
                        // No database is passed in this mode. Only the ScanBlock entries are kept,
                        // and any DeviceRecord is ignored.
                        for (Object parsed : LogParser.parseBlocks(null, payload, logs))
                        {
                            if (parsed instanceof ScanBlock)
                            {
                                ScanBlock blocks = (ScanBlock) parsed;
                                results.addAll(blocks.items);
                            }
                        }

                        if (!payload.isEmpty() && payload.blockType != 0) lastSegment = payload;
                    }

                    processed.add(payload);
                    cFound += payload.size;
                }

                segments.removeAll(processed);
                pending.addAll(results);

                if (!shouldStop.get())
                {
                    if (cFound != 0)
                    {
                        int newProgress = progress += cFound;
                        AbstractDownloadSession session = sinkPolling;
                        session.reportProgress(newProgress);

                        // Every scan record from this pass is reported, including those without a
                        // location.
                        if (!results.isEmpty()) session.notifyResults(results);
                    }

                    //  commit upload when finished or if pending queue is full
                    boolean requireCommit = (finished
                        || (pending.size() >= 32));
                    if (requireCommit)
                    {
                        if (!pending.isEmpty())
                        {
                            grouped.clear();
                            for (ScanRecord2 scanLog: (ArrayList<ScanRecord2>) pending)
                            {
                                Waypoint dev;
                                // A scan record without a fix is not saved. It falls through to
                                // the warning below instead.
                                if (!scanLog.hasLocation())
                                {
                                    dev = null;
                                }
                                else
                                {
                                    Waypoint route = dev = new Waypoint();
                                    // Waypoints built from scan records carry the fixed flag value
                                    // 50331648 and take their time, coordinates and battery from
                                    // the record.
                                    route.flags = 50331648;
                                    route.setTime(scanLog.locTime);
                                    route.setLatitude(scanLog.latitude);
                                    route.setLongitude(scanLog.longitude);
                                    route.battery = (short) scanLog.battery;
                                }

                                if (dev != null)
                                {
                                    long addr = scanLog.address;
                                    List entry = (List) grouped.get(addr);
                                    if (entry == null)
                                    {
                                        entry = new ArrayList();
                                        grouped.put(addr, entry);
                                    }
                                    entry.add(dev);
                                    continue;
                                }
                                // Reached only by records without a location, which are logged and
                                // left out of the saved groups.
                                App.logger.warn("d", "[DNL] DB_addScanLogs, skip non-fix scanLog (%s)", scanLog);
                            }

                            saveGroups(grouped);
                            grouped.clear();
                        }

                        saveCheckpoint(lastSegment);
                        pending.clear();
                        lastSegment = null;
                    }


                    //  signal for success action
                    if (!completed && finished)
                    {
                        completed = true;
                        sinkPolling.notifyDone(0);
                    }
                }
            }
            break;
        }

    }

}
