/*
 * Drives a track-log download from the device's third flash region, which is read as 128-byte
 * records. downloadRecords resets state and then either has the saved anchor bytes compared or
 * reads the record count; onRecordCount turns the write pointer into one or two ranges via
 * computeRanges. prepareBuffers cuts those ranges into segments of at most 1024 records.
 * downloadSegment and onSegment then loop: each reads a segment, pads detected blank areas with
 * zeros and queues whole 128-byte records to the TrackRecorder until the queue is empty.
 * startDownload, onError and stopDownload post status to the caller through CallbackTask and
 * return to idle, and close ends any run in progress.
 */
package app.dfu;

import app.ble.profile.ResultCallback;
import app.device2.TaskDispatcher;
import app.dralania.StatusCallback;
import app.zaldeza.ProbeState;
import app.zaldeza.TrackRecorder;
import app.support.FlashRegion;
import app.support.ProgressListener;
import app.support.ProgressState;
import app.pedometer.AddressConverter;
import tracklog.TrackSegment;
import sdk.App;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public final class DownloadRole extends ScanTask {
    public DownloadRole(GtClientService conn) {
        super(DeviceType.DNL, conn);
    }

    /**
     * Number of 128-byte records planned for the current download, set by prepareBuffers and
     * copied into each posted StatusInfo; while it is 0, notifyProgress posts nothing.
     */
    public int totalRecords;
    /**
     * Single read request reused across segments; downloadSegment creates it on first use and
     * close drops it.
     */
    public GtAccess.ReadRequest currentBuffer;

    public TrackRecorder downloadHandler;
    /**
     * Segments still to read, in read order. The head is the one in progress and onSegment removes
     * it once it is full; the field is null when no download is laid out.
     */
    public LinkedList segmentQueue;
    public ProgressListener pendingCallback;
    /**
     * When true, downloadSegment and the range phase stop before issuing a read; downloadRecords
     * and close clear it.
     */
    public boolean cancelled;
    public StatusCallback callback;
    /**
     * PROBING while the anchor or record count is being read, DOWNLOADING once ranges are known,
     * NONE when idle; close reads it to decide how to report an abort.
     */
    public ProbeState state = ProbeState.NONE;
    public FirmwareCache stream;
    /**
     * Unbroken run of blank 4 KiB pages counted by onSegment, with blankCheckpoint as the address
     * of the last one. Once the run exceeds one page, downloadSegment skips reading any segment
     * that starts past that address.
     */
    public int blankCount;
    public int blankCheckpoint;
    /**
     * Wall-clock time taken when the download begins; each posted StatusInfo carries it as time.
     */
    public long lastTime;
    public long startTime;
    public int mtuDataSize;
    public int flags;

    @Override
    public final void onRoleReady(int wearableId) {
        super.onRoleReady(wearableId);
        this.mtuDataSize = protocol.getPayloadSize(true);
    }

    @Override
    public final void close() {
        App.logger.info("k", "[DNL] close, mIsOpened=%b", opened);
        if (!opened) return;

        if (stream != null) stream.close();

        if (segmentQueue != null) {
            segmentQueue.clear();
            segmentQueue = null;
        }
        // A download still running ends with status 1000. While PROBING it is reported as a failed
        // start; once DOWNLOADING it goes through onError, which posts an error and then a stop.
        // Both paths leave state NONE and the callbacks cleared.
        if (state != ProbeState.NONE) {
            if (state == ProbeState.PROBING) startDownload(1000, null);
            else onError(1000);
        }
        cancelled = false;
        currentBuffer = null;
        super.close();
    }

    /**
     * Posts a ProgressState sized to totalRecords at the given position. The listener is read once
     * into a local, so the posted lambda still has it after stopDownload clears the field.
     */
    public final void notifyProgress(int progress) {
        if (totalRecords == 0) return;

        final ProgressListener cb = pendingCallback;
        if (cb != null) {
            ProgressState processInfo = new ProgressState(totalRecords);
            processInfo.setPosition(progress);
            handler.post(() -> cb.onProgress(processInfo));
        }
    }

    /**
     * Listener handed to each startRead and readDataNext call made by downloadSegment.
     */
    public final DownloadListener blankCallback = new DownloadListener(this);

    public final void onError(int status) {
        App.logger.error("k", "[DNL] onDownloadError=%d", status);
        // With the session gone, any failure is reported as 1000, the code close uses; for
        // example, status 5 becomes 1000. An error event (StatusInfo state 2) is posted first,
        // then stopDownload posts the stop with the same status.
        if (status != 1000 && !characteristics.profile.session.isConnected()) {
            App.logger.warning("k", "[DNL] onDownloadError, change status=%d (%d)", 1000, status);
            status = 1000;
        }

        final StatusCallback cb = this.callback;
        if (cb != null) {
            StatusInfo info = new StatusInfo(null, status, 0);
            info.totalRecords = totalRecords;
            info.time = lastTime;
            handler.post(new CallbackTask(cb, info, 1));
        }
        stopDownload(status);
    }

    public final void stopDownload(int code) {
        App.logger.debug("k", "[DNL] onStopDownload, status=%d", code);
        final StatusCallback cb = this.callback;
        TrackRecorder handler = this.downloadHandler;

        // The recorder is marked cancelled, its pending messages are dropped and it is sent
        // message 1 with argument 0; prepareBuffers sends the same message with argument 1 before
        // the first segment.
        if (handler != null) {
            handler.cancelled.set(true);
            handler.handler.removeMessages();
            handler.handler.sendMessage(1, 0, 0, null);
        }

        if (cb != null) {
            StatusInfo info = new StatusInfo(code, 0, false);
            info.totalRecords = totalRecords;
            info.time = lastTime;
            this.handler.post(new CallbackTask(cb, info, 2));
        }

        // flag 0x100 starts a firmware update once a non-empty download has finished
        if (code == 0 && totalRecords != 0 && (flags & 0x100) != 0) {
            ZaldezaDfuFeature deviceDfu = (ZaldezaDfuFeature) characteristics.profile;
            deviceDfu.startUpdate(null);
        }

        // Callbacks are cleared only after the tasks are posted; each CallbackTask holds its own
        // reference, so the queued reports still run.
        callback = null;
        pendingCallback = null;
        this.state = ProbeState.NONE;
    }

    public int rangeStart = -1;
    public int rangeEnd = -1;

    public final synchronized void prepareBuffers(FlashRegion[] regions)
    {
        // A download cancelled or closed while the boundaries were read ends here, as in
        // enterDownloadPhase.
        if (!opened || cancelled) {
            startDownload(1000, null);
            return;
        }
        final int[] totalRecordsInfo = new int[1];
        state = ProbeState.DOWNLOADING;

        // When regions is supplied, rangeCase stays -1 and appears only in the log.
        final int[] rangeCase = new int[] { -1 };
        if (regions == null) regions = computeRanges(rangeCase);

        App.logger.debug("k", "[DNL] rangeCase=%d, ranges=%s", rangeCase[0], Arrays.toString(regions));

        LinkedList segments = new LinkedList();
        int totalRecords = 0;
        // Each region is cut into segments of at most 1024 records (131072 bytes). For example, a
        // region starting at record 100 with 2500 records gives segments at records 100, 1124 and
        // 2148 holding 1024, 1024 and 452 records; empty regions are skipped.
        for (FlashRegion range : regions) {
            int count = range.length;
            int start = range.start;
            if (count <= 0) continue;
            totalRecords += count;

            while (count > 0) {
                // Record index to flash address: third region start plus 128 bytes per record.
                int readAddress = protocol.thirdRegion.start + start * 128;
                final int recMax = Math.min(count, 1024);
                segments.add(new TrackSegment(readAddress, recMax * 128, start));

                start += recMax;
                count -= recMax;
            }
        }

        totalRecordsInfo[0] = totalRecords;
        App.logger.debug("k", "[DNL] prepareDownloadBuffers, mtuDatSize=%d, bufCapSize=%d, maxBufRecords=%d, totalRecords=%d, buffers=%d",
                mtuDataSize, 131072, 1024, totalRecords, segments.size());

        this.segmentQueue = segments;
        this.totalRecords = totalRecordsInfo[0];
        // The start event (state 1) is posted with the final totalRecords, then progress 0. With
        // nothing to read, the download stops at once with status 0, and the flag 0x100 update
        // does not start because totalRecords is 0.
        startDownload(0, null);
        notifyProgress(0);
        if (this.totalRecords == 0) stopDownload(0);
        else {
            TrackRecorder handler = this.downloadHandler;
            // The first segment is read with needLock true, so downloadSegment begins with
            // startRead.
            handler.cancelled.set(true);
            handler.handler.removeMessages();
            handler.handler.sendMessage(1, 1, 0, null);
            downloadSegment((TrackSegment) segmentQueue.get(0), true);
        }
    }

    /**
     * Turns rangeStart and rangeEnd into one or two regions of a ring of trackTotal records,
     * reading from rangeStart + 1 and wrapping past the last record to 0; the case number goes
     * into ref[0]. With trackTotal 1000: both -1 gives case 0, (0,1000); 10 and 50 give case 2,
     * (11,39); 999 and 30 give case 3, (0,30); 900 and 30 give case 4, (901,99) and (0,30).
     */
    public final FlashRegion[] computeRanges(int[] ref) {
        final int trackTotal = protocol.thirdRegion.length / 128;
        FlashRegion[] ranges;
        int rangeCase;

        if (rangeStart == -1 && rangeEnd == -1) {
            ranges = new FlashRegion[1];
            ranges[0] = new FlashRegion(0, trackTotal);
            rangeCase = 0;

        } else if (rangeStart != -1 && rangeEnd != -1) {
            if (rangeStart <= rangeEnd) {
                final int start = rangeStart + 1;
                // Equal values leave nothing to read: 10 and 10 give a count of max(-1, 0) = 0.
                final int count = Math.max(rangeEnd - start, 0);

                ranges = new FlashRegion[1];
                ranges[0] = new FlashRegion(start, count);
                rangeCase = 2;

            } else {
                if (rangeStart == trackTotal - 1) {
                    final int count = rangeEnd;

                    ranges = new FlashRegion[1];
                    ranges[0] = new FlashRegion(0, count);
                    rangeCase = 3;

                } else {
                    final int start = rangeStart + 1;
                    final int count1 = trackTotal - start;

                    ranges = new FlashRegion[2];
                    ranges[0] = new FlashRegion(start, count1);
                    ranges[1] = new FlashRegion(0, rangeEnd);

                    rangeCase = 4;
                }
            }

        } else {
            // With only one side known, the whole ring is read, starting after rangeStart or at
            // rangeEnd. For example, rangeStart -1 with rangeEnd 200 gives (200,800) and (0,200),
            // and rangeStart 5 alone gives (6,994) and (0,6).
            int start = rangeStart != -1 ? rangeStart + 1 : Math.max(rangeEnd, 0);
            final int count = trackTotal - start;

            ranges = new FlashRegion[2];
            ranges[0] = new FlashRegion(start, count);
            ranges[1] = new FlashRegion(0, start);
            rangeCase = 1;
        }

        ref[0] = rangeCase;
        return ranges;
    }

    /**
     * Starts a download of the track log (ZaldezaDfuFeature.downloadRecords). The anchor entry
     * of the last download is read first: when the 8 bytes at its block are unchanged the download
     * starts after it, else it takes the whole ring. Waypoints are stamped with lastTime.
     */
    public final synchronized void downloadRecords(int flags, StatusCallback callback, ProgressListener progress) {
        App.logger.debug("k", "[DNL] startDownload, flags=0x%x", flags);
        this.callback = callback;
        this.pendingCallback = progress;
        this.flags = flags;
        cancelled = false;
        totalRecords = 0;
        startTime = 0L;
        lastTime = System.currentTimeMillis();
        // rangeEnd is cleared so the previous write pointer is not reused; rangeStart is reset
        // only when there is no anchor to check.
        rangeEnd = -1;
        state = ProbeState.PROBING;
        // The recorder is created once and kept across downloads, while the cache is reopened for
        // each run under the device name.
        if (downloadHandler == null) downloadHandler = new TrackRecorder(this, App.logDirectory);
        if (stream != null) stream.close();
        stream = new FirmwareCache(1, characteristics.getDeviceName());
        byte[] anchorData = stream.readEntry(0);
        int lastAnchor = stream.entries.entries[0].lastAnchor;
        // The anchor is compared only if an index is saved and exactly 8 bytes are stored. For
        // example, anchor 20 reads 8 bytes at third region start + 2560, and ByteMatchSink passes
        // the match on as a Boolean.
        if (lastAnchor != -1 && anchorData.length == 8) {
            protocol.readMemory(protocol.thirdRegion.start + lastAnchor * 128, 8, new ByteMatchSink(0, new GtCallbackDispatcher(lastAnchor, 3, this), anchorData));
        } else {
            rangeStart = -1;
            ResultCallback getter = this::onRecordCount;
            protocol.readRecordCount(getter);
        }
    }

    // The record count (the write pointer) read after the anchor check (CallbackDispatcher kind 13).
    public final void onRecordCount(long time, byte[] data, Object result, int status) {
        if (status == 0) {
            // result carries the write pointer as an Integer; -1 leaves rangeEnd unset, so
            // computeRanges falls back to case 0 or case 1.
            this.rangeEnd = ((Integer) result).intValue();
            if (this.rangeEnd == -1) {
                App.logger.warn("k", "[DNL] Cannot find end of record index, status=%d. Will try to Full download!", Integer.valueOf(status));
            }
            synchronized (this) {
                // A cancel or close during the count read ends as a failed start with status 1000,
                // the same check prepareBuffers makes.
                boolean abort = !this.opened || this.cancelled;
                App.logger.info("k", "[DNL] enterDownloadPhase, abort=%b", abort);
                if (abort) {
                    this.startDownload(1000, null);
                    return;
                }
                this.state = ProbeState.DOWNLOADING;
                int[] rangeCase = new int[1];
                FlashRegion[] ranges = this.computeRanges(rangeCase);
                App.logger.debug("k", "[DNL] rangeCase=%d, ranges=%s", rangeCase[0], Arrays.toString(ranges));
                FlashRegion firstRange;
                // When the ring wraps into two ranges and the first holds at least 32 records
                // (4096 bytes), that range's start is read up to its 4 KiB boundary first and
                // TaskDispatcher carries on with the ranges; otherwise buffers are prepared at
                // once.
                if (ranges.length == 2 && (firstRange = ranges[0]).length >= 32) {
                    int startBlock = firstRange.start;
                    GtAccess gtAccess = this.protocol;
                    int address = startBlock * 128 + gtAccess.thirdRegion.start;
                    // For example, address 0x12340 gives a length of 0x13000 - 0x12340 = 3264
                    // bytes, while an aligned 0x13000 gives a full 4096.
                    TaskDispatcher next = new TaskDispatcher(4, this, ranges);
                    // read from the range start up to the next 4 KiB boundary
                    gtAccess.readMemory(address, (address | 0xfff) + 1 - address, new ReadResultCallback(3, next));
                } else {
                    this.prepareBuffers(ranges);
                }
            }
            return;
        }
        // A failed count read is reported as a failed start with that status, which also clears
        // the callbacks.
        this.startDownload(status, null);
    }

    /**
     * Posts a start event (StatusInfo state 1) to cb, or to the stored callback when cb is null. A
     * nonzero status means the start failed, so the run also goes idle and drops its callbacks;
     * status 0 keeps them for progress and the stop report.
     */
    public final void startDownload(int status, StatusCallback cb) {
        App.logger.debug("k", "[DNL] onStartDownload, status=%d", status);
        if (cb == null) cb = this.callback;
        if (cb != null) {
            StatusInfo info = new StatusInfo(status, 0, true);
            info.totalRecords = totalRecords;
            info.time = lastTime;
            handler.post(new CallbackTask(cb, info, 0));
        }

        if (status != 0) {
            callback = null;
            pendingCallback = null;
            state = ProbeState.NONE;
        }
    }

    public final void downloadSegment(TrackSegment buffer, boolean needLock) {
        // Also called after each chunk, so a cancel or close stops the loop before the next read,
        // with the segment left in the queue.
        if (!opened || cancelled) {
            App.logger.trace("[DNL] Abort!", "k");
            return;
        }
        state = ProbeState.DOWNLOADING;
        final int startReadAddress = buffer.address + buffer.cursor;
        final int actualReadByte = buffer.total;

        GtAccess.ReadRequest readRequest = currentBuffer;
        // One request is reused. A new request, an explicit needLock or an address that does not
        // follow the last read forces a fresh startRead; otherwise readDataNext continues the
        // running read.
        if (readRequest == null) {
            readRequest = protocol.new ReadRequest(0, startReadAddress, actualReadByte);
            currentBuffer = readRequest;
            needLock = true;
        } else {
            if (needLock || currentBuffer.nextAddress != startReadAddress) {
                currentBuffer.address = startReadAddress;
                currentBuffer.nextAddress = startReadAddress;
                needLock = true;
            }
        }

        // Per-segment counters restart, and the request is tied to this segment so its results
        // land in it.
        if (currentBuffer.buffer != null) currentBuffer.buffer.size = 0;
        currentBuffer.totalLength = currentBuffer.chunkSize;
        currentBuffer.retries = 0;
        currentBuffer.layout = buffer;

        // Quick pass: after a run of more than one blank 4 KiB page, a segment starting beyond the
        // last blank checkpoint is not read. Instead it is marked fully consumed with no data and
        // handed to onSegment through the handler with status 0.
        if (blankSkipEnabled && blankCount > 1 && startReadAddress > blankCheckpoint) {
            App.logger.debug("k", "[DNL] downloadRegionSegment. BLANK-QUICK-PASS, buffer=%s", buffer);

            if (actualReadByte >= 0) {
                buffer.data = null;
                buffer.cursor = actualReadByte;
            }
            handler.post(() -> onSegment(buffer, currentBuffer, 0));

            return;
        }

        App.logger.info("k", "[DNL] downloadRegionSegment, buffer=%s", buffer);
        if (needLock) protocol.startRead(currentBuffer, blankCallback);
        else protocol.readDataNext(currentBuffer, blankCallback);
    }

    /**
     * Enables blank detection and the quick pass; while false, onSegment always copies the read
     * data.
     */
    public boolean blankSkipEnabled;

    public final void onSegment(TrackSegment buffer, GtAccess.ReadRequest req, int status) {
        final boolean blanked;

        final int totalRecords = buffer.total;
        // A segment reporting isBlank is queued whole as a single entry, with sliceIndex set to
        // cursor / 128, and no read result is examined.
        if (buffer.isBlank()) {
            final int readAddress = req.address;
            App.logger.debug("k", "[DNL] onDownloadRegionSegment_blankPass, addr=0x%x", readAddress);

            blanked = true;
            buffer.sliceIndex = buffer.cursor / 128;
            ArrayList records = new ArrayList<>();
            records.add(buffer);
            downloadHandler.queueRecords(records);

        } else {
            // Read errors end the download through onError; blank segments skip this check.
            if (status != 0) {
                App.logger.debug("k", "[DNL] onDownloadRegionSegment, status=%d, addr=0x%x", status, req.address);
                onError(status);
                return;
            }
            final int readAddress = req.address;
            final int readLength = req.buffer.size;
            final byte[] payload = (byte[]) req.buffer.data;

            // Bytes from the read address to the end of its 4 KiB page; for example, 0x12340 gives
            // 4096 - 0x340 = 3264.
            int remaining = 4096 - (readAddress - (readAddress & ~0xfff));
            int blankLength = 0;
            // For a chunk of at least one record, if blank-skip is on, its first 128 bytes are
            // blank and at least 768 bytes remain in the page, the rest of the page is written as
            // zeros instead of the data.
            if (readLength >= 128) {
                final int checkSize = 128;
                final boolean check;
                if (blankSkipEnabled) {
                    check = remaining >= 768
                            && AddressConverter.isBlank(0, checkSize, payload);
                } else check = false;

                blanked = check;
                if (blanked) {
                    blankLength = remaining;
                    buffer.write(0, blankLength, new byte[blankLength]);
                } else {
                    blankLength = 0;
                    buffer.write(0, readLength, payload);
                }

            } else {
                buffer.write(0, readLength, payload);

                // A shorter chunk is written first. Then, if blank-skip is on, the last full
                // record in the segment is blank and at least 384 bytes remain, zeros fill the
                // page after this chunk (remaining - readLength bytes).
                final boolean check;
                if (blankSkipEnabled) {
                    final int pos = buffer.cursor;
                    check = pos >= 128 && remaining >= 384
                            && AddressConverter.isBlank(pos - 128, 128, buffer.data);
                } else check = false;

                blanked = check;
                if (blanked) {
                    blankLength = remaining - readLength;
                    buffer.write(0, blankLength, new byte[blankLength]);
                }
            }

            if (blanked) {
                // A blank page joins the run only if the read started on a page boundary or the
                // padding spans a whole page. For example, an aligned read with 4096 bytes of
                // padding adds 1 and moves the checkpoint to its address.
                if ((readAddress & 0xfff) == 0 || blankLength >= 4096) {
                    blankCount += Math.max(blankLength / 4096, 0);
                    blankCheckpoint = readAddress;
                    App.logger.debug("k", "[DNL] QUICK-PASS-BLANK, addr=0x%x, zeroPadding=%d, blankCount=%d", readAddress, blankLength, blankCount);
                }
            } else {
                // reset blank condition
                blankCount = 0;
                blankCheckpoint = -1;
            }

            // remaining is reused here as the bytes still to fill, for the log only.
            remaining = totalRecords - buffer.cursor;
            final int bandwidth = Math.max(buffer.cursor - buffer.flushed, 0) / 128;    // buffered records not yet flushed
            final int maxRecords = Math.max(bandwidth, 1);   // Note: The minimum writer slice record threshold should be always be 1
            // Any unflushed whole record makes the segment exportable. For example, 300 unflushed
            // bytes give bandwidth 2 and export; 100 bytes give bandwidth 0, raised to 1, and
            // since 100 < 128 nothing is queued yet.
            final boolean exportable = maxRecords * 128 != 0
                    && buffer.cursor - buffer.flushed >= maxRecords * 128;

            int sliceCount = 0;
            if (exportable) {
                // The unflushed bytes are split into 128-byte records and queued to the recorder.
                List list = buffer.split(128, false);
                sliceCount = list.size();
                downloadHandler.queueRecords(list);
            }

            App.logger.debug("k", "[DNL] onDownloadRegionSegment_normal, addr=0x%x, blank=%b, buffer=%s, remain=%d, sliceRec=(%d,%d)",
                    readAddress, blanked, buffer, remaining, bandwidth, sliceCount);
        }

        // A full segment leaves the queue and reading moves to the next one, with blanked forcing
        // a fresh startRead because the padded bytes were never read.
        if (totalRecords - buffer.cursor == 0) {
            segmentQueue.remove(buffer);
            TrackSegment nextSegment = segmentQueue.size() != 0 ? (TrackSegment) segmentQueue.get(0) : null;
            if (nextSegment != null) {
                // A lower index means the ring wrapped back to record 0, where addresses fall
                // below the checkpoint, so the blank run is reset.
                if (nextSegment.index < buffer.index) {
                    blankCount = 0;
                    blankCheckpoint = -1;
                }

                downloadSegment(nextSegment, blanked);

            } else {
                // After the last segment the queue is dropped and the recorder is handed null.
                segmentQueue = null;

                TrackRecorder recorder = downloadHandler;
                recorder.queueRecords(null);
            }
        } else {
            // The segment still has room, so its next part is read, restarting the read if padding
            // was inserted.
            downloadSegment(buffer, blanked);
        }
    }
}
