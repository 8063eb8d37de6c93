package app.dralania;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import app.device2.TaskDispatcher;
import app.dfu.ByteMatchSink;
import app.dfu.FirmwareCache;
import app.dfu.GtAccess;
import app.dfu.GtCallbackDispatcher;
import app.dfu.GtClientService;
import app.dfu.ReadResultCallback;
import app.dfu.ScanTask;
import app.dfu.StatusInfo;
import app.quaveren.DownloadListener;
import app.quaveren.GtTaskBase;
import app.quaveren.SegmentProcessor;
import app.support.FlashRegion;
import app.support.ProgressListener;
import app.support.ProgressState;
import app.zaldeza.ProbeState;
import sdk.App;
import tracklog.TrackSegment;

/**
 * Download of the gateway's log region, a ring of 128-byte blocks, by one of its two sessions: DL0
 * (DralaNiaPoller, scan entries) and DL1 (Dnl2Session, the linked trackers' logs). It starts after
 * the block kept as anchor in the device's cache file (entry downloadType) when that block is
 * unchanged, and ends before the record index the session probes. The blocks read go to the
 * session's SegmentProcessor, whose thread stores them and reports back. Log lines use tag "c".
 */
public abstract class AbstractDownloadSession extends GtTaskBase {

    public final int downloadType;
    public final FlashRegion region;
    public ProbeState state = ProbeState.NONE;
    public boolean abortRequested;
    public boolean active;
    public int options;
    public int recordCount;
    public int totalRecords;
    // start of this download, stored as dnlTime of its waypoints and reported as batch time
    public long startTime;
    public StatusCallback listener;
    public ProgressListener progressListener;
    public SegmentProcessor scheduler;
    public FirmwareCache cache;
    public int anchorIndex = -1;
    public int mExcludedEndRecIndex = -1;
    public LinkedList segmentQueue;
    public GtAccess.ReadRequest currentSegment;
    public final DownloadListener segmentCallback = new DownloadListener(this);

    public AbstractDownloadSession(ScanTask.DeviceType type, GtClientService service, FlashRegion region) {
        super(type, service);
        this.downloadType = type == ScanTask.DeviceType.DNL ? 0 : 1;
        this.region = region;
    }

    // reads the record index that ends the download, then enterDownloadPhase
    public abstract void probeLastRecord();

    public abstract void createScheduler();

    public final synchronized void startDownload(int flags, StatusCallback callback, ProgressListener progress) {
        if (state != ProbeState.NONE) {
            App.logger.warn("c", "[DL%d] startDownload failed! state=%s", downloadType, state);
            onStartDownload(1014, callback);
            return;
        }
        App.logger.debug("c", "[DL%d] startDownload, flags=0x%x", downloadType, flags);
        listener = callback;
        progressListener = progress;
        options = flags;
        abortRequested = false;
        active = true;
        recordCount = 0;
        totalRecords = 0;
        startTime = System.currentTimeMillis();
        anchorIndex = -1;
        mExcludedEndRecIndex = -1;
        state = ProbeState.PROBING;
        if (scheduler == null) createScheduler();
        scheduler.restart(false);
        onStartDownload(0, callback);

        String name = characteristics.getDeviceName();
        cache = name != null ? new FirmwareCache(1, name) : null;
        byte[] anchor = cache != null ? cache.readEntry(downloadType) : new byte[0];
        int last = anchor.length == 8 ? cache.entries.entries[downloadType].lastAnchor : -1;
        if (last >= 0 && last < region.length / 128) {
            // GtCallbackDispatcher keeps the anchor only when its 8 bytes still match, then probes
            protocol.readMemory(region.start + last * 128, 8, new ByteMatchSink(0, new GtCallbackDispatcher(last, 4, this), anchor));
        } else {
            probeLastRecord();
        }
    }

    public final void onStartDownload(int status, StatusCallback callback) {
        App.logger.debug("c", "[DL%d] onStartDownload, status=%d", downloadType, status);
        StatusCallback cb = callback != null ? callback : listener;
        if (cb != null) post(cb, new StatusInfo(status, 1, true));
        // a start refused for another caller leaves the running one alone
        if (status != 0 && cb == listener) {
            listener = null;
            progressListener = null;
            active = false;
            state = ProbeState.NONE;
        }
    }

    public final synchronized void onStopDownload(int status) {
        App.logger.debug("c", "[DL%d] onStopDownload, status=%d", downloadType, status);
        StatusCallback cb = listener;
        if (cb != null) {
            StatusInfo info = new StatusInfo(status, 1, false);
            info.totalRecords = recordCount;
            info.time = startTime;
            post(cb, info);
        }
        segmentQueue = null;
        currentSegment = null;
        listener = null;
        progressListener = null;
        active = false;
        state = ProbeState.NONE;
    }

    public final void onDownloadError(int status, boolean interrupted) {
        App.logger.error("c", "[DL%d] onDownloadError=%d", downloadType, status);
        if (scheduler != null) scheduler.restart(interrupted);
        onStopDownload(status);
    }

    /**
     * The ranges between the anchor and the record index. Without an anchor that is the whole ring,
     * oldest first; when the part after the record index is still blank the ring never wrapped and
     * TaskDispatcher leaves that part out.
     */
    public final synchronized void enterDownloadPhase() {
        boolean abort = !active || abortRequested;
        App.logger.info("c", "[DL%d] enterDownloadPhase, abort=%b", downloadType, abort);
        if (abort) return;
        state = ProbeState.DOWNLOADING;
        int total = region.length / 128;
        int end = mExcludedEndRecIndex;
        int start = anchorIndex + 1;
        FlashRegion[] ranges;
        if (end < 0 || end > total) {
            ranges = new FlashRegion[] {new FlashRegion(0, total)};
        } else if (anchorIndex == -1) {
            ranges = new FlashRegion[] {new FlashRegion(end, total - end), new FlashRegion(0, end)};
        } else if (start <= end) {
            ranges = new FlashRegion[] {new FlashRegion(start, end - start)};
        } else {
            ranges = new FlashRegion[] {new FlashRegion(start, total - start), new FlashRegion(0, end)};
        }
        FlashRegion first = ranges[0];
        if (ranges.length == 2 && first.length >= 32) {
            // read up to the next 4 KiB boundary
            int address = region.start + first.start * 128;
            protocol.readMemory(address, (address | 0xfff) + 1 - address, new ReadResultCallback(3, new TaskDispatcher(5, this, ranges)));
        } else {
            prepareBuffers(ranges);
        }
    }

    // segments of at most 1024 blocks over the ranges (in blocks of the region)
    public final synchronized void prepareBuffers(FlashRegion[] ranges) {
        if (!active || abortRequested) return;
        LinkedList segments = new LinkedList();
        int total = 0;
        for (FlashRegion range : ranges) {
            for (int start = range.start, count = range.length; count > 0; ) {
                int blocks = Math.min(count, 1024);
                segments.add(new TrackSegment(region.start + start * 128, blocks * 128, start));
                start += blocks;
                count -= blocks;
                total += blocks;
            }
        }
        App.logger.debug("c", "[DL%d] prepareDownloadBuffers, ranges=%s, totalRecords=%d", downloadType, Arrays.toString(ranges), total);
        segmentQueue = segments;
        totalRecords = total;
        reportProgress(0);
        if (total == 0) scheduler.finish();
        else downloadSegment((TrackSegment) segments.getFirst(), true);
    }

    public final void downloadSegment(TrackSegment segment, boolean restart) {
        if (!opened || abortRequested) {
            App.logger.warn("c", "[DL%d] downloadSegment aborted", downloadType);
            return;
        }
        int address = segment.address + segment.cursor;
        GtAccess.ReadRequest req = currentSegment;
        if (req == null) {
            req = currentSegment = protocol.new ReadRequest(protocol.addressBase, address, segment.total);
            restart = true;
        } else if (restart || req.nextAddress != address) {
            req.address = address;
            req.nextAddress = address;
            restart = true;
        }
        req.buffer.size = 0;
        req.totalLength = req.chunkSize;
        req.retries = 0;
        req.layout = segment;
        if (restart) protocol.startRead(req, segmentCallback);
        else protocol.readDataNext(req, segmentCallback);
    }

    // one read of segment: whole blocks go on to the processor, then the next read
    public final void onDownloadSegment(TrackSegment segment, GtAccess.ReadRequest req, int status) {
        if (status != 0) {
            onDownloadError(status, true);
            return;
        }
        segment.write(0, req.buffer.size, (byte[]) req.buffer.data);
        scheduler.queue(segment.split(128, false));
        if (segment.cursor < segment.total) {
            downloadSegment(segment, false);
            return;
        }
        segmentQueue.remove(segment);
        if (segmentQueue.isEmpty()) scheduler.finish();
        else downloadSegment((TrackSegment) segmentQueue.getFirst(), false);
    }

    // progress in bytes of the blocks processed
    public final void reportProgress(int progress) {
        ProgressListener pl = progressListener;
        if (pl == null || totalRecords == 0) return;
        ProgressState info = new ProgressState(totalRecords * 128L);
        info.setPosition(progress);
        handler.post(() -> pl.onProgress(info));
    }

    public final void notifyResults(ArrayList items) {
        recordCount += items.size();
        StatusCallback cb = listener;
        if (cb == null) return;
        StatusInfo info = new StatusInfo(items, 0, 1);
        info.totalRecords = recordCount;
        info.time = startTime;
        post(cb, info);
    }

    public final void notifyDone(int status) {
        handler.post(() -> onStopDownload(status));
    }

    public final void post(StatusCallback callback, StatusInfo info) {
        handler.post(() -> callback.onResult(info));
    }

    // a lost link ends a download (reported after close clears the handler); polling goes on once
    // the role is ready again
    @Override
    public void close() {
        boolean stop = opened && state != ProbeState.NONE && state != ProbeState.POLLING;
        super.close();
        if (stop) onDownloadError(1000, true);
    }
}
