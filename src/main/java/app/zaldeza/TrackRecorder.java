/*
 * Turns downloaded track segments into stored waypoints. queueRecords posts message codes through
 * a BleHandler and handleMessage acts on them: 1 opens or closes a session, 2 queues segments and
 * schedules 3, 3 runs flushBatch, and 10 marks the end and flushes at once. flushBatch parses the
 * segments into Waypoint objects, reports progress to the DownloadRole and buffers the points. At
 * 32 points, or at the end, it writes them to the database and an optional CSV file and saves the
 * last anchor to the AnchorStore. The first flush after the end also stops the download and saves
 * the leftover flagged waypoints.
 */
package app.zaldeza;

import app.pedometer.AddressConverter;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Message;
import android.text.TextUtils;
import android.util.Range;

import com.pelvador.qbsdk.blekit.profile.client.zaldeza.GtModel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import app.dfu.CallbackTask;
import app.dfu.DownloadRole;
import app.dfu.GtClientService;
import app.dfu.StatusInfo;
import app.dfu.TrackParser;
import app.database.DeviceRecord;
import app.database.GtDbManager;
import app.database.RouteDatabase;
import app.database.Waypoint;
import app.dralania.StatusCallback;
import ble.BleHandler;
import log.Logger;
import tracklog.TrackSegment;
import files.FileUtil;

public final class TrackRecorder implements BleHandler.HandlerCallback
{
	/**
	 * Session id carried between parses. It is seeded from the highest stored session id and
	 * updated by TrackParser through a one-element array.
	 */
	public long lastRowId;
	public int recordedCount;
	public boolean flushRequested;
	public boolean waypointsSaved;
	public Waypoint lastPoint;
	public TrackSegment lastSegment;
	/**
	 * Count passed to TrackParser and, at the end, stored as the flags of a saved Waypoint. It is
	 * restored from the database when resuming with rangeStart != -1.
	 */
	public int waypointCount;
	public long trackId;
	public final DownloadRole context;
	public final AtomicBoolean cancelled;
	public final LinkedList pendingRecords;
	/**
	 * Parsed waypoints waiting to be written. flushBatch refers to this list locally as
	 * pendingRecords.
	 */
	public final ArrayList batch;
	/**
	 * Waypoints shared with TrackParser across the session. At the end, those with flag bits 2 or
	 * 8 are saved.
	 */
	public final ArrayList waypoints;
	public final File csvDir;
	public final BleHandler handler;
	public SQLiteDatabase database;
	public BufferedWriter csvWriter;
	public GtModel model;
	public StringBuilder lineBuffer;
	public SimpleDateFormat timeFormat;
	public DecimalFormat numberFormat;
	/**
	 * Set on open when csvDir exists. The CSV file itself is created on the first write, not at
	 * open.
	 */
	public boolean needsHeader;

	public TrackRecorder(DownloadRole role, File dir)
	{
		cancelled = new AtomicBoolean();
		pendingRecords = new LinkedList();
		batch = new ArrayList();
		waypoints = new ArrayList();
		context = role;
		csvDir = dir;
		handler = new BleHandler(2, this);
	}

	/**
	 * A null list marks the end of the download (message 10), and an empty list is dropped. The
	 * list object itself travels in message 2 and is only read when that message is handled.
	 */
	public final void queueRecords(List records)
	{
		if(records == null)
		{
			handler.sendMessage(10, 0, 0, null);
		}
		else if(records.size() != 0)
		{
			handler.sendMessage(2, 0, 0, records);
		}
	}

	@Override
	public final boolean handleMessage(Message msg)
	{
		boolean open = false;
		int what = msg.what;
		LinkedList records = pendingRecords;
		switch(what)
		{
			case 1:
				// Every session field is reset on both open and close, so segments or points left
				// from an earlier session are discarded.
				open = msg.arg1 == 1;
				cancelled.set(false);
				records.clear();
				batch.clear();
				waypoints.clear();
				flushRequested = false;
				recordedCount = 0;
				lastSegment = null;
				lastPoint = null;
				waypointCount = 0;
				needsHeader = false;
				boolean need = false;
				if(open)
				{
					String address = context.characteristics.getDeviceName();
					database = GtDbManager.instance.getDatabase();
					GtClientService service = context.characteristics;
					model = service.device.model;
					// With an empty device name nothing is opened, and needsHeader stays false.
					if(!TextUtils.isEmpty(address))
					{
						DeviceRecord record = RouteDatabase.getDeviceItem(database, address);
						long rowId;
						if(record == null)
						{
							RouteDatabase.addDeviceItem(database, service.device, false);
							rowId = service.device.rowId;
						}
						else
						{
							rowId = record.rowId;
							DeviceRecord device = service.device;
							long currentRowId = device.rowId;
							// When the stored row differs from the in-memory device, the stored
							// row id and model take precedence.
							if(rowId != currentRowId)
							{
								model = record.model;
								device.rowId = rowId;
							}
							else
							{
								rowId = currentRowId;
							}
						}
						trackId = rowId;
						lastRowId = RouteDatabase.getMaxSessionId(database, trackId);
						waypointsSaved = false;
						// A resumed download restores the pending count and seeds waypoints with
						// the last stored point, so TrackParser sees that point.
						if(context.rangeStart != -1)
						{
							waypointCount = RouteDatabase.getDownloadPendingFlag(database, trackId);
							Waypoint last = RouteDatabase.getLastWaypoint(database, trackId);
							if(last != null)
							{
								waypoints.add(last);
							}
						}
						if(csvDir != null && csvDir.exists())
						{
							need = true;
						}
						needsHeader = need;
					}
				}
				else
				{
					// Closing releases only the CSV writer; the database handle is kept.
					if(csvWriter != null)
					{
						FileUtil.closeQuietly(csvWriter);
						csvWriter = null;
					}
				}
				break;
			case 2:
				// New data clears an earlier end mark.
				flushRequested = false;
				records.addAll((List)msg.obj);
				// Each batch schedules its own message 3. A later flush that finds nothing new
				// only re-checks the write threshold.
				msg.getTarget().sendEmptyMessage(3);
				break;
			case 3:
				flushBatch();
				break;
			case 10:
				flushRequested = true;
				// Queued message 3s are dropped because this flush covers every pending segment.
				msg.getTarget().removeMessages(3);
				flushBatch();
				break;
			default:
				return false;
		}
		return true;
	}

	public final void flushBatch()
	{
		// Locally, batch collects the segments handled in this pass, and waypoints collects the
		// points newly parsed from them.
		List batch = new ArrayList();
		ArrayList waypoints = new ArrayList();
		List records = pendingRecords;
		Iterator iterator = records.iterator();
		int count = 0;
		while(iterator.hasNext())
		{
			TrackSegment segment = (TrackSegment)iterator.next();
			if(cancelled.get())
			{
				// Cancelling returns before removeAll, so the segments stay queued.
				return;
			}
			DownloadRole role = context;
			int flags = role.flags;
			// When role flags equal 1, segments are counted and removed but not parsed.
			if(flags != 1)
			{
				// One-element arrays let TrackParser update lastRowId and waypointCount.
				long[] rowIds = new long[]{lastRowId};
				int[] counts = new int[]{waypointCount};
				GtModel deviceModel = model;
				Waypoint previous = lastPoint;
				List parsed;
				if(segment.isEmpty())
				{
					parsed = Collections.emptyList();
				}
				else
				{
					byte[] data = segment.data;
					parsed = new ArrayList();
					// the segment data is read in blocks of 128 bytes
					for(int offset = 0; data.length - offset >= 128; offset += 128)
					{
						int type = AddressConverter.readInt16(offset, data);
						// 65535 is mapped to 0. blockType ends up holding the type of the
						// segment's last block.
						if(type == 65535)
						{
							type = 0;
						}
						segment.blockType = type;
						if(type == 12)
						{
							// Records start 8 bytes into the block. previous passes the last
							// parsed point on to the next block.
							TrackParser.parseRecords(deviceModel, (ArrayList) parsed, data, offset + 8, previous, this.waypoints, rowIds, counts);
							if(parsed.size() != 0)
							{
								previous = (Waypoint)parsed.get(parsed.size() - 1);
							}
						}
					}
				}
				lastRowId = rowIds[0];
				waypointCount = counts[0];
				if(!parsed.isEmpty())
				{
					waypoints.addAll(parsed);
					lastPoint = (Waypoint)parsed.get(parsed.size() - 1);
				}
				if(!segment.isEmpty())
				{
					int blockType = segment.blockType;
					// Only a non-empty segment whose last block had a non-zero type becomes the
					// anchor candidate.
					if(blockType != 0)
					{
						lastSegment = segment;
					}
				}
			}
			batch.add(segment);
			count += segment.recordCount;
		}
		// Handled segments leave the queue only after the whole pass finishes.
		records.removeAll(batch);
		List pendingRecords = this.batch;
		pendingRecords.addAll(waypoints);
		if(cancelled.get())
		{
			return;
		}
		if(count != 0)
		{
			DownloadRole role = context;
			int total = recordedCount + count;
			recordedCount = total;
			role.notifyProgress(total);
			if(!waypoints.isEmpty())
			{
				StatusCallback callback = role.callback;
				if(callback != null)
				{
					StatusInfo status = new StatusInfo(waypoints, 0, 0);
					// startTime is taken from the first new point only while it is still 0.
					if(role.startTime == 0L && !waypoints.isEmpty())
					{
						role.startTime = ((Waypoint)waypoints.get(0)).getTime();
					}
					status.totalRecords = role.totalRecords;
					status.time = role.startTime;
					CallbackTask task = new CallbackTask(callback, status, 3);
					role.handler.post(task);
				}
			}
		}
		Iterator pointIterator;
		File location;
		BufferedWriter writer;
		FileOutputStream stream;
		String text;
		Waypoint point;
		// Points are written in groups of at least 32 unless the end is marked. For example, 20
		// buffered points wait, and 15 more make 35 that are written together.
		if(flushRequested || pendingRecords.size() >= 32)
		{
			if(!pendingRecords.isEmpty())
			{
				pointIterator = pendingRecords.iterator();
				while(pointIterator.hasNext())
				{
					point = (Waypoint)pointIterator.next();
					// Every point is stamped with the role's lastTime before it is stored.
					point.dnlTime = context.lastTime;
				}
				RouteDatabase.addWaypoints(database, trackId, pendingRecords);
				// The CSV file is opened once per session, on the first write. If opening fails,
				// csvWriter stays null and no further attempt is made.
				if(needsHeader)
				{
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss'Z'", Locale.US);
					timeFormat = format;
					// Times are written in GMT, which matches the literal Z in the pattern.
					format.setTimeZone(TimeZone.getTimeZone("GMT"));
					numberFormat = new DecimalFormat("#.##");
					lineBuffer = new StringBuilder();
					format = new SimpleDateFormat("yyyyMMdd'_'HHmmss'.csv'", Locale.US);
					text = format.format(new Date());
					// The name follows the current local time in the form yyyyMMdd_HHmmss.csv and
					// is passed to findAvailableFile together with csvDir.
					location = AddressConverter.findAvailableFile(csvDir, text);
					writer = null;
					try
					{
						stream = new FileOutputStream(location);
						writer = new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));
						text = "Time,Latitude,Longitude,Altitude,Speed,Course,Distance,Detected Satellites,Satellites(CN>22),HDOP\r\n";
						writer.write(text);
					}
					catch(Exception e)
					{
						writer = null;
					}
					csvWriter = writer;
					needsHeader = false;
				}
				if(csvWriter != null)
				{
					try
					{
						pointIterator = pendingRecords.iterator();
						while(pointIterator.hasNext())
						{
							point = (Waypoint)pointIterator.next();
							Date date = new Date(point.getTime());
							text = timeFormat.format(date);
							// the time is written as a quoted formula so spreadsheets keep it as text
							lineBuffer.append("\"=\"\"");
							lineBuffer.append(text);
							lineBuffer.append("\"\"\"");
							lineBuffer.append(',');
							lineBuffer.append(point.getLatitude());
							lineBuffer.append(',');
							lineBuffer.append(point.getLongitude());
							lineBuffer.append(',');
							// A missing altitude, speed or bearing leaves an empty column, so the
							// ten columns stay aligned.
							if(point.hasAltitude())
							{
								lineBuffer.append(point.getAltitude());
							}
							lineBuffer.append(',');
							if(point.hasSpeed())
							{
								lineBuffer.append(point.getSpeed());
							}
							lineBuffer.append(',');
							if(point.hasBearing())
							{
								lineBuffer.append(point.getBearing());
							}
							lineBuffer.append(',');
							if(!Float.isNaN(point.distance))
							{
								// #.## keeps at most two decimals, so 3.14159 prints as 3.14 and
								// 5.0 prints as 5.
								lineBuffer.append(numberFormat.format(point.distance));
							}
							lineBuffer.append(',');
							lineBuffer.append(point.satellites);
							lineBuffer.append(',');
							lineBuffer.append(point.qcnSatellites);
							lineBuffer.append(',');
							lineBuffer.append(point.getAccuracy());
							text = "\r\n";
							lineBuffer.append(text);
							text = lineBuffer.toString();
							csvWriter.write(text);
							StringBuilder builder = lineBuffer;
							builder.setLength(0);
						}
					}
					catch(Exception e)
					{
						// A write error stops CSV output for the rest of this group, while the
						// points are already in the database.
						lineBuffer.setLength(0);
						Logger.error("TrackRecorder", "write csv failed!", e);
					}
				}
			}
			TrackSegment seg = lastSegment;
			// The anchor is saved only after its points are written: the first 8 bytes of the
			// segment and its index go into slot 0.
			if(seg != null && seg.size >= 8)
			{
				byte[] anchorData = Arrays.copyOf(seg.data, 8);
				AnchorStore store = context.stream.entries;
				if(store != null)
				{
					AnchorEntry[] entries = store.entries;
					entries[0].lastAnchor = seg.index;
					entries[0].anchorData = anchorData;
					store.dirty = true;
					store.saveToFile();
				}
			}
			pendingRecords.clear();
			// Clearing lastSegment keeps an anchor from being saved again before new points
			// arrive.
			lastSegment = null;
		}
		// The end work runs once per session, on the first flush after message 10.
		if(!waypointsSaved && flushRequested)
		{
			waypointsSaved = true;
			context.stopDownload(0);
			int waypointCount = this.waypointCount;
			SQLiteDatabase database = this.database;
			long trackId = this.trackId;
			RouteDatabase.removeWaypoints(database, trackId, new Range(0L, 0L));
			if(waypointCount != 0)
			{
				point = new Waypoint();
				// The count is stored in the flags of an otherwise empty Waypoint tied to this
				// device's row.
				point.flags = waypointCount;
				SQLiteDatabase source = this.database;
				point.devRowId = this.trackId;
				try
				{
					SQLiteDatabase writable = RouteDatabase.getDatabase(source, true);
					ContentValues values = point.toContentValues();
					// replaceOrThrow replaces any conflicting row, and failures are only logged.
					writable.replaceOrThrow("waypoints", null, values);
				}
				catch(Exception e)
				{
					Logger.error("GtDbUtils", "addWaypointItem failed!", e);
				}
			}
			waypoints = new ArrayList();
			pointIterator = this.waypoints.iterator();
			while(pointIterator.hasNext())
			{
				point = (Waypoint)pointIterator.next();
				int flags = point.flags;
				// Mask 10 selects flag bits 2 and 8, and points with either bit set are saved.
				if((flags & 10) != 0)
				{
					waypoints.add(point);
				}
			}
			if(waypoints.size() != 0)
			{
				RouteDatabase.addWaypoints(this.database, this.trackId, waypoints);
			}
			this.waypoints.clear();
		}
	}
}
