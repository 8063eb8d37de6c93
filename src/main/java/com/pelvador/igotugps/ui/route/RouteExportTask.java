/*
 * Writes a set of tracks to a CSV file as a Callable and reports the outcome in an ExportResult.
 * It first asks RouteDatabase to query each track's waypoints. It then writes one header line and
 * one row per waypoint, track after track. Device types 12 and 14 add a battery column to each
 * row. Status is 0 after a successful flush, and -1 when the device or point list is null or when
 * any write throws.
 */
package com.pelvador.igotugps.ui.route;

import android.annotation.SuppressLint;
import android.location.Location;
import android.util.Range;

import app.database.RouteDatabase;
import app.database.Track;
import app.database.Waypoint;
import app.device.DeviceInfo;
import geo.GeoMath;
import log.Logger;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

public final class RouteExportTask implements Callable {
    public static final String TAG = GpxExportTask.class.getSimpleName();

    public final String filePath;
    public final ArrayList<Track> points;
    public final DeviceInfo device;

    public RouteExportTask(final DeviceInfo deviceInfo, final ArrayList<Track> points, final String filePath) {
        this.points = points;
        this.device = deviceInfo;
        this.filePath = filePath;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public Object call() {
        // filePath stays null in the result when there is no device, since it is only assigned
        // inside the device branch.
        ExportResult result = new ExportResult();
        if (device != null) {
            // device types 12 and 14 also report the battery level
            boolean monitor = (device.deviceType == 12 || device.deviceType == 14);
            // The path is recorded before writing, so a failed export still reports which file it
            // targeted.
            String path = result.filePath = this.filePath;
            ArrayList<Track> data = this.points;
            if (data != null) {
                for (int index = 0; index < data.size(); ++index) {
                    Track sessionItem = data.get(index);
                    // Runs for every track before the file is opened; the writing loop below then
                    // reads track.getWaypoints(), and the range and flag are passed as given.
                    RouteDatabase.queryRouteWaypoints(sessionItem, new Range<>(-2, 10000), false);
                }

                FileWriter fileWriter = null;
                BufferedWriter bufferedWriter = null;
                try {
                    // FileWriter replaces any existing file at this path rather than appending to
                    // it.
                    fileWriter = new FileWriter(path);
                    bufferedWriter = new BufferedWriter(fileWriter);
                    // The header columns must stay in the same order as the format arguments
                    // below, including the trailing battery column that only monitor devices get.
                    bufferedWriter.write(monitor ? "Time,Latitude,Longitude,Altitude(m),Speed(km/h),Course,Distance(m),Visible Satellites,Satellites(CN>22),HDOP,Battery(%)\n" :
                            "Time,Latitude,Longitude,Altitude(m),Speed(km/h),Course,Distance(m),Visible Satellites,Satellites(CN>22),HDOP\n");

                    // Times are written in UTC with a literal Z suffix, whatever the device's own
                    // time zone is.
                    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // lastLocation is reset for each track, so the first waypoint of every track
                    // takes its distance from the stored field rather than from the previous
                    // track's end point.
                    for (int sessionIndex = 0; sessionIndex < data.size(); sessionIndex++) {
                        Track track = data.get(sessionIndex);
                        List<Waypoint> waypointList = track.getWaypoints();
                        if (waypointList != null) {
                            Location lastLocation = null;
                            for (int index = 0; index < waypointList.size(); index++) {
                                Waypoint waypoint = waypointList.get(index);
                                Date date = new Date(waypoint.getTime());
                                if (monitor) {
                                    // The time is wrapped as ="..." so spreadsheets keep it as
                                    // text. Each decimal is formatted in the default locale and
                                    // then has any comma turned into a dot, so 12,345678 becomes
                                    // 12.345678. Speed is taken as m/s and multiplied by 3.6, so
                                    // 10 m/s gives 36.00 km/h. After the first waypoint of a
                                    // track, the distance is measured from the previous waypoint
                                    // with GeoMath. The HDOP column is filled from getAccuracy().
                                    bufferedWriter.write(String.format("\"=\"\"%s\"\"\",%s,%s,%s,%s,%s,%s,%d,%d,%s,%d\n",
                                            sdf.format(date),
                                            String.format("%.6f", waypoint.getLatitude()).replace(",", "."),
                                            String.format("%.6f", waypoint.getLongitude()).replace(",", "."),
                                            String.format("%.1f", waypoint.getAltitude()).replace(",", "."),
                                            String.format("%.2f", waypoint.getSpeed() * 3.6).replace(",", "."),
                                            String.format("%.2f", waypoint.getBearing()).replace(",", "."),
                                            (lastLocation == null ? String.format("%.2f", waypoint.distance) : String.format("%.2f", GeoMath.distance(lastLocation.getLatitude(), lastLocation.getLongitude(), waypoint.getLatitude(), waypoint.getLongitude()))).replace(",", "."),
                                            waypoint.satellites,
                                            waypoint.qcnSatellites,
                                            String.format("%.1f", waypoint.getAccuracy()).replace(",", "."),
                                            waypoint.battery
                                    ));
                                } else {
                                    // Same row layout as the monitor branch, minus the final
                                    // battery field.
                                    bufferedWriter.write(String.format("\"=\"\"%s\"\"\",%s,%s,%s,%s,%s,%s,%d,%d,%s\n",
                                            sdf.format(date),
                                            String.format("%.6f", waypoint.getLatitude()).replace(",", "."),
                                            String.format("%.6f", waypoint.getLongitude()).replace(",", "."),
                                            String.format("%.1f", waypoint.getAltitude()).replace(",", "."),
                                            String.format("%.2f", waypoint.getSpeed() * 3.6).replace(",", "."),
                                            String.format("%.2f", waypoint.getBearing()).replace(",", "."),
                                            (lastLocation == null ? String.format("%.2f", waypoint.distance) : String.format("%.2f", GeoMath.distance(lastLocation.getLatitude(), lastLocation.getLongitude(), waypoint.getLatitude(), waypoint.getLongitude()))).replace(",", "."),
                                            waypoint.satellites,
                                            waypoint.qcnSatellites,
                                            String.format("%.1f", waypoint.getAccuracy()).replace(",", ".")
                                    ));
                                }
                                // Waypoint is usable as a Location, so it serves directly as the
                                // previous point for the next row's distance.
                                lastLocation = waypoint;
                            }
                        }
                    }
                    // Flushing before setting status 0 makes any buffered write failure land in
                    // the catch and become -1.
                    bufferedWriter.flush();
                    result.status = 0;
                } catch (Exception e) {
                    // Any exception while opening or writing ends the whole export with status -1;
                    // the log message text is fixed and does not include the exception.
                    Logger.log("Exception: e", TAG);
                    result.status = -1;
                } finally {
                    // Errors while closing are swallowed, so they never change the status already
                    // set.
                    try {
                        if (bufferedWriter != null)
                            bufferedWriter.close();
                        if (fileWriter != null)
                            fileWriter.close();
                    } catch (Exception e) {
                        // ignore.
                    }
                }

            } else {
                // A null track list is treated as a failure, even though the device is known.
                result.status = -1;
            }
        } else {
            result.status = -1;
        }

        return result;
    }

    /**
     * Carries the export outcome back to the caller: status 0 means the file was written, -1 means
     * it was not. toString always yields an empty string.
     */
    public final static class ExportResult {
        public int status;
        public String filePath;

        @Override
        public String toString() {
            return String.format("");
        }
    }

}
