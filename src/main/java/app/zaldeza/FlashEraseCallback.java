/*
 * Chains flash operations on a GtAccess device by passing itself as the callback of each next
 * request, so one instance drives a whole queue. The head of pending is the operation in flight.
 * Each successful result removes that head and starts the new one, a nonzero status is forwarded
 * to callback and ends the chain, and an empty queue reports success. The caller must issue the
 * first request itself and must not change pending while the chain runs.
 */
package app.zaldeza;

import app.ble.profile.ResultCallback;
import app.support.ProgressListener;
import app.support.ProgressState;
import app.dfu.GtAccess;
import tracklog.TrackSegment;
import java.util.ArrayList;
import java.util.List;
import sdk.App;

// Mode 0 erases the pending flash blocks one after another, mode 1 writes the pending segments one after another.
public final class FlashEraseCallback implements ResultCallback
{
	public final int mode;
	public final GtAccess device;
	public final ResultCallback callback;
	/**
	 * Holds Integer block numbers in mode 0 and TrackSegment objects in mode 1.
	 */
	public final List pending;
	public final ProgressListener listener;
	public final ProgressState progress;
	/**
	 * In mode 0 this is the block count given by the caller. In mode 1 it starts at 0 and counts
	 * finished writes.
	 */
	public int total;

	public FlashEraseCallback(GtAccess device, ResultCallback callback, ArrayList pending, ProgressState progress, int total)
	{
		mode = 0;
		this.device = device;
		this.callback = callback;
		this.pending = pending;
		listener = null;
		this.progress = progress;
		this.total = total;
	}

	public FlashEraseCallback(GtAccess device, ResultCallback callback, List pending, ProgressListener listener, ProgressState progress)
	{
		mode = 1;
		this.device = device;
		this.callback = callback;
		this.pending = pending;
		this.listener = listener;
		this.progress = progress;
	}

	@Override
	public final void onResult(long value, byte[] data, Object result, int status)
	{
		int block;
		switch(mode)
		{
			case 0:
				if(status != 0)
				{
					App.logger.warn("GtAccess", "[GTR] onEraseFlashMemory, status=%d", new Object[]{Integer.valueOf(status)});
					ResultCallback.callWith(callback, value, data, result, status);
				}
				else
				{
					pending.remove(0);
					if(listener != null)
					{
						block = total - pending.size();
						synchronized(progress)
						{
							progress.setPosition(progress.position + block);
						}
						listener.onProgress(progress);
					}
					if(pending.size() != 0)
					{
						block = ((Integer)pending.get(0)).intValue();
						device.eraseFlashBlock(block, this);
					}
					else
					{
						App.logger.info("GtAccess", "[GTR] onEraseFlashBlocks, status=%d", new Object[]{Integer.valueOf(status)});
						ResultCallback.callWithCode(0, callback);
					}
				}
				break;
			case 1:
				if(status != 0)
				{
					ResultCallback.callWith(callback, value, data, result, status);
				}
				else
				{
					TrackSegment block1 = (TrackSegment)pending.remove(0);
					boolean current = pending.size() != 0;
					if(listener != null)
					{
						block = block1.size;
						synchronized(progress)
						{
							// The position is updated inside a lock on progress, and the listener
							// is called outside that lock.
							progress.setPosition(progress.position + block);
						}
						// The listener hears every tenth write and the last one, so 25 segments
						// give updates after 10, 20 and 25.
						if(++total % 10 == 0 || !current)
						{
							listener.onProgress(progress);
						}
					}
					if(current)
					{
						block1 = (TrackSegment)pending.get(0);
						block = block1.address;
						byte[] segmentData = block1.data;
						device.writeFlashPart(block, this, segmentData);
					}
					else
					{
						ResultCallback.callWith(callback, value, null, null, status);
					}
				}
				break;
		}
	}
}
