/*
 * Writes a device's routes to a GPX 1.1 file and reports the outcome as an ExportResult. call()
 * first checks the device and track list and hands each given track to filterTrack. It then uses
 * each non-empty track's first and last waypoint times to fetch the device's routes in that span
 * from RouteDatabase, and hands those to filterTrack too. Finally it writes the header, the
 * metadata block and a single trk holding one trkseg per fetched route. The given tracks only set
 * the time spans and are not written themselves.
 */
package com.pelvador.igotugps.ui.route;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Range;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import app.database.DeviceRecord;
import app.database.RouteDatabase;
import app.database.Track;
import app.database.Waypoint;
import app.device.DeviceInfo;
import app.support.TimeZoneHelper;
import log.Logger;

public final class GpxExportTask implements Callable<Object> {
    /**
     * Outcome returned by call(): resultCode is 0 only after the whole document was written and
     * flushed, and -1 otherwise. filePath stays null when the device is missing and holds the
     * target path in every other case.
     */
    public static final class ExportResult {
        public int resultCode;
        public String filePath;

        @Override
        public final String toString() {
            return String.format("");
        }
    }

    /**
     * Inputs fixed at construction: routeType is passed unchanged to RouteDatabase.getRoutes, and
     * device supplies both the metadata fields and the row id used for the route queries.
     */
    public final String filePath;
    public final int routeType;
    public final ArrayList<Track> tracks;
    public final DeviceInfo device;

    /**
     * Stores the arguments without checks; a null device or track list is caught later in call(),
     * which then returns -1.
     */
    public GpxExportTask(DeviceInfo deviceInfo, ArrayList<Track> tracks, String filePath, int routeType) {
        this.tracks = tracks;
        this.device = deviceInfo;
        this.filePath = filePath;
        this.routeType = routeType;
    }

    /**
     * Writes the metadata element: a desc holding device fields as Base64 of a JSON object, then
     * the current time formatted by TimeZoneHelper. Returns false when the device is null or when
     * building the JSON, encoding or writing throws, and text written before the failure stays in
     * the writer. call() writes track data only when this returns true.
     */
    public final boolean writeMetadata(BufferedWriter bufferedWriter) {
        boolean written;
        if (this.device == null) {
            return false;
        }
        try {
            bufferedWriter.write("<metadata>\n");
            JSONObject metadata = new JSONObject();
            metadata.put("Manufacturer", "");
            metadata.put("Model", this.device.deviceType);
            metadata.put("DeviceID", this.device.uniqueId);
            metadata.put("Name", this.device.getDisplayName());
            metadata.put("Alias", this.device.getNickNameSafe());
            metadata.put("Version", "1");
            // Flag 2 is Base64.NO_WRAP, so the encoded JSON comes out as one line with no breaks
            // inside the desc element.
            String desc = Base64.encodeToString(metadata.toString().getBytes("UTF-8"), 2);
            if (!TextUtils.isEmpty(desc)) {
                bufferedWriter.write("<desc>" + desc + "</desc>\n");
            }
            Date date = new Date();
            bufferedWriter.write("<time>" + TimeZoneHelper.formatTime(date) + "</time>\n");
            bufferedWriter.write("</metadata>\n");
            written = true;
        } catch (Exception ignored) {
            written = false;
        }
        return written;
    }

    /**
     * Passes the track to RouteDatabase.queryRouteWaypoints with the fixed Range(-2, 10000) and
     * true. call() runs this on every given track and every fetched route before reading their
     * waypoints.
     */
    public static void filterTrack(Track track) {
        RouteDatabase.queryRouteWaypoints(track, new Range(-2, 10000), true);
    }

    /**
     * Writes the XML declaration and the opening gpx tag with its namespaces; the tag's final '>'
     * comes on the last line, so the writes that follow land inside gpx. Write errors are
     * swallowed here, so call() notices a broken writer only through writeMetadata or its own
     * writes.
     */
    public static void writeHeader(BufferedWriter bufferedWriter) {
        try {
            bufferedWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            bufferedWriter.write("<gpx version=\"1.1\"\n");
            bufferedWriter.write("creator=\"igotU_GPS_ANDROID\"\n");
            bufferedWriter.write("xmlns=\"http://www.topografix.com/GPX/1/1\"\n");
            bufferedWriter.write("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n");
            bufferedWriter.write("xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\"\n");
            bufferedWriter.write("xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\"\n");
            bufferedWriter.write("xmlns:gpxx=\"http://www.garmin.com/xmlschemas/GpxExtensions/v3\"\n");
            // The mat prefix is used below for the sat_view and battery elements of each track
            // point.
            bufferedWriter.write("xmlns:mat=\"http://www.pelvador.com/xmlschemas/TrackPointExtension/v2\"\n");
            bufferedWriter.write("targetNamespace=\"http://www.topografix.com/GPX/1/1\">\n");
        } catch (Exception ignored) {
        }
    }

    /**
     * Database work before the file is opened sits outside the try blocks, so exceptions there
     * leave call() unchanged. Once the file is opened, any Exception turns into resultCode -1, and
     * other Throwables are rethrown after the writers are closed.
     */
    @Override
    public final Object call() throws Exception {
        boolean metadataWritten;
        ExportResult exportResult = new ExportResult();
        BufferedWriter bufferedWriter = null;
        // Without a device neither the metadata nor the route queries can run, so the result is -1
        // with filePath still null.
        if (this.device == null) {
            exportResult.resultCode = -1;
            return exportResult;
        }
        // Battery values are only exported for device types 12 and 14
        int withBattery = (this.device.deviceType == 12 || this.device.deviceType == 14) ? 1 : 0;
        exportResult.filePath = this.filePath;
        ArrayList<Track> sourceTracks = this.tracks;
        // A null track list fails before any file is created; filePath is already set in the
        // result.
        if (sourceTracks == null) {
            exportResult.resultCode = -1;
            return exportResult;
        }
        // Runs before the next loop, which reads each given track's first and last waypoint.
        for (int i = 0; i < sourceTracks.size(); i++) {
            filterTrack(sourceTracks.get(i));
        }
        // Collects the routes to write, in query order and per given track; a route returned for
        // more than one given track is added once for each.
        ArrayList exportTracks = new ArrayList();
        for (int i = 0; i < sourceTracks.size(); i++) {
            Track track = sourceTracks.get(i);
            int size = track.getWaypoints().size();
            // A track without waypoints has no time span, so it adds no routes.
            if (size == 0) {
                continue;
            }
            Waypoint firstWaypoint = track.getWaypoints().get(0);
            Waypoint lastWaypoint = track.getWaypoints().get(size - 1);
            long time = firstWaypoint.getTime();
            long time2 = lastWaypoint.getTime();
            long deviceRowId = RouteDatabase.getDeviceRowId(this.device.uniqueId);
            // Example: a track whose first waypoint has time 1000 and last 5000 queries routes
            // with Range(1000, 5000), together with the same fixed Range(-2, 10000) that
            // filterTrack uses.
            Range range = new Range(Long.valueOf(time), Long.valueOf(time2));
            Range range2 = new Range(-2, 10000);
            DeviceRecord cachedDeviceItem = RouteDatabase.getCachedDeviceItem(deviceRowId);
            // The first argument is 65537 | 1, which equals 65537, when the cached device record
            // exists and has peers, and 1 otherwise.
            List<Track> routes = RouteDatabase.getRoutes(((cachedDeviceItem == null || cachedDeviceItem.getPeers().isEmpty()) ? 0 : 65537) | 1, this.routeType, deviceRowId, range, range2, true, true);
            for (int j = 0; j < routes.size(); j++) {
                Track route = routes.get(j);
                filterTrack(route);
                exportTracks.add(route);
            }
        }
        FileWriter fileWriter = null;
        try {
            try {
                // FileWriter with a path replaces any existing content; from here on, failures are
                // caught below.
                fileWriter = new FileWriter(this.filePath);
                bufferedWriter = new BufferedWriter(fileWriter);
                writeHeader(bufferedWriter);
                // If metadata fails, only the header has been written; the file keeps it and the
                // result becomes -1.
                if (writeMetadata(bufferedWriter)) {
                    bufferedWriter.write("<trk>\n");
                    for (int i = 0; i < exportTracks.size(); i++) {
                        Track exportTrack = (Track) exportTracks.get(i);
                        // All routes share one trk, each in its own trkseg; a route with a null
                        // waypoint list yields an empty trkseg.
                        bufferedWriter.write("<trkseg>\n");
                        List<Waypoint> waypoints = exportTrack.getWaypoints();
                        if (waypoints != null) {
                            for (int j = 0; j < waypoints.size(); j++) {
                                Waypoint waypoint = waypoints.get(j);
                                // Coordinates and altitude are written by plain string
                                // concatenation, so their precision is whatever the values' string
                                // form gives.
                                bufferedWriter.write("<trkpt lat=\"" + waypoint.getLatitude() + "\" lon=\"" + waypoint.getLongitude() + "\">\n");
                                bufferedWriter.write("<ele>" + waypoint.getAltitude() + "</ele>\n");
                                Date date = new Date(waypoint.getTime());
                                // A new formatter per point, set to UTC with Locale.US, keeps the
                                // digits ASCII; time 0 becomes 1970-01-01T00:00:00.000Z.
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                                simpleDateFormat.setTimeZone(TimeZoneHelper.UTC);
                                bufferedWriter.write("<time>" + simpleDateFormat.format(date) + "</time>\n");
                                // The type element appears only for non-zero flags; for example,
                                // flags 3 gives WpFlag:3.
                                if (waypoint.flags != 0) {
                                    bufferedWriter.write("<type>WpFlag:" + ((int) waypoint.flags) + "</type>\n");
                                }
                                float speed = waypoint.getSpeed();
                                float bearing = waypoint.getBearing();
                                // satellites goes to mat:sat_view, while qcnSatellites fills the
                                // standard sat element.
                                short satView = waypoint.satellites;
                                bufferedWriter.write("<sat>" + ((int) waypoint.qcnSatellites) + "</sat>\n");
                                // The accuracy value is written as hdop.
                                bufferedWriter.write("<hdop>" + waypoint.getAccuracy() + "</hdop>\n");
                                short battery = waypoint.battery;
                                bufferedWriter.write("<extensions>\n");
                                bufferedWriter.write("<gpxtpx:TrackPointExtension>\n");
                                bufferedWriter.write("<gpxtpx:speed>" + speed + "</gpxtpx:speed>\n");
                                bufferedWriter.write("<gpxtpx:course>" + bearing + "</gpxtpx:course>\n");
                                bufferedWriter.write("</gpxtpx:TrackPointExtension>\n");
                                bufferedWriter.write("<mat:TrackPointExtension>\n");
                                bufferedWriter.write("<mat:sat_view>" + ((int) satView) + "</mat:sat_view>\n");
                                if (withBattery != 0) {
                                    bufferedWriter.write("<mat:battery>" + ((int) battery) + "</mat:battery>\n");
                                }
                                bufferedWriter.write("</mat:TrackPointExtension>\n");
                                bufferedWriter.write("</extensions>\n");
                                bufferedWriter.write("</trkpt>\n");
                            }
                        }
                        bufferedWriter.write("</trkseg>\n");
                    }
                    bufferedWriter.write("</trk>\n");
                    bufferedWriter.write("</gpx>");
                    // Flushing before the close means the success code is set only after all
                    // buffered text was handed to the FileWriter without error.
                    bufferedWriter.flush();
                    metadataWritten = true;
                } else {
                    metadataWritten = false;
                }
                exportResult.resultCode = metadataWritten ? 0 : -1;
                // Closing the BufferedWriter also closes the FileWriter, so the second close has
                // no effect; errors from closing are ignored and do not change the result.
                try {
                    if (bufferedWriter != null) {
                        bufferedWriter.close();
                    }
                    if (fileWriter != null) {
                        fileWriter.close();
                    }
                } catch (Exception ignored) {
                }
                return exportResult;
            } catch (Exception e) {
                Logger.log("Exception: e", "g");
                exportResult.resultCode = -1;
                try {
                    if (bufferedWriter != null) {
                        bufferedWriter.close();
                    }
                    if (fileWriter != null) {
                        fileWriter.close();
                    }
                } catch (Exception ignored) {
                }
                return exportResult;
            }
        } catch (Throwable th) {
            try {
                if (bufferedWriter != null) {
                    bufferedWriter.close();
                }
                if (fileWriter != null) {
                    fileWriter.close();
                }
            } catch (Exception ignored) {
            }
            throw th;
        }
    }
}
