package app.dfu;

import app.ble.BleTask;
import app.ble.TaskCallback;
import app.ble.TaskState;
import app.support.ProgressListener;
import app.support.ProgressState;

/**
 * TaskCallback that tracks read progress and forwards to a ProgressListener,
 * then delegates to the next callback in the chain when complete.
 */
public final class ProgressReadCallback implements TaskCallback {
    public final GtAccess service;
    public final ProgressListener sink;
    public final ProgressState accumulator;
    public final TaskCallback next;
    /**
     * Number of chunks seen so far; it drives the reporting interval below.
     */
    public int count;

    public ProgressReadCallback(GtAccess instance,
                                ProgressState target,
                                ReadResultCallback listener) {
        service = instance;
        // The listener is always null from this constructor, so the progress block below never
        // runs for instances built here.
        sink = null;
        accumulator = target;
        next = listener;
    }

    @Override
    public void onComplete(BleTask task) {
        TaskState state = task.state;
        if (!state.isDone()) {
            return;
        }

        int result = task.status;
        GtAccess.ReadRequest readChunk = (GtAccess.ReadRequest) task.getData(
                GtAccess.ReadRequest.class);

        // A failure, or a missing attachment, skips both the progress step and the next read and
        // goes straight to the next callback.
        if (state == TaskState.SUCCEEDED && result == 0 && readChunk != null) {
            boolean hasMore = readChunk.totalLength > 0;

            // Report progress
            if (sink != null) {
                long bytesReceived = readChunk.buffer.size;
                accumulator.setPosition(bytesReceived);
                // Report every 10 packets or on final block
                if (count++ % 10 == 0 || !hasMore) {
                    ProgressListener cb = sink;
                    cb.onProgress(accumulator);
                }
            }

            if (hasMore) {
                // Returns early so that the next callback is called only once, after the final
                // chunk.
                service.readDataNext(readChunk, this);
                return;
            }
        }

        // Done or error -- forward to next callback
        if (next != null) {
            next.onComplete(task);
        }
    }
}
