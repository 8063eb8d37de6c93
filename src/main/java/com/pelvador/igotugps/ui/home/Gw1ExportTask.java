/*
 * Exports one gateway's collected track data as a single .gw1 archive, either from a chosen start
 * day or for all time. call() builds the list of linked tracker devices, pages each one's
 * waypoints out of RouteDatabase, and writes one GPX file per tracker through writeGpxFile.
 * writeGpxFile uses writeGpxHeader and then writeMetadata on the same BufferedWriter, in that
 * order. call() then writes an XML .dev list of linked and exported trackers and passes the GPX
 * and .dev paths to the archive step. The outcome goes into one shared ExportResult, whose
 * errorCode becomes 0 only once the archive call returns normally.
 */
package com.pelvador.igotugps.ui.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Range;


import app.database.DeviceRecord;
import app.database.RouteDatabase;
import app.database.Waypoint;
import app.gps.util.AppHelper;
import app.pedometer.AddressConverter;
import app.support.TimeZoneHelper;
import files.FileUtil;
import ble.DeviceModel;
import ble.DeviceProfiles;

import com.pelvador.igotugps.R;
import com.pelvador.qbsdk.blekit.profile.client.zaldeza.GtModel;

import device.store.DeviceRepository2;
import geo.GeoMath;
import log.Logger;
import androidx.collection.ArrayMap;
import app.device.DeviceInfo;
import app.device.DeviceInfo2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Each instance exports one DeviceInfo, and its date fields fix the start of the time window at
 * construction.
 */
public final class Gw1ExportTask implements Callable {

    public final DeviceInfo device;
    public final Context context;
    /**
     * A year of -1 exports every stored point from time zero. Any other value, together with month
     * and day, sets the UTC midnight at which the window starts.
     */
    public final int year;
    /**
     * This value goes straight into Calendar.MONTH, so it is zero-based: 0 is January and 11 is
     * December.
     */
    public final int month;
    public int day;

    public Gw1ExportTask(Context context, DeviceInfo device, int year, int month, int day) {
        this.day=-1;
        this.device = device;
        this.context = context;
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /**
     * Writes the XML prolog and the opening gpx element with its namespace declarations, leaving
     * the element open for metadata and track content; writeGpxFile writes the closing tag at its
     * end. Write errors are swallowed here, so the caller only learns of them from its own later
     * writes.
     */
    public static void writeGpxHeader(BufferedWriter bw) {
        try {
            bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            bw.write("<gpx version=\"1.1\"\n");
            bw.write("creator=\"igotU_GPS_ANDROID\"\n");
            bw.write("xmlns=\"http://www.topografix.com/GPX/1/1\"\n");
            bw.write("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n");
            bw.write("xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\"\n");
            bw.write("xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\"\n");
            bw.write("xmlns:gpxx=\"http://www.garmin.com/xmlschemas/GpxExtensions/v3\"\n");
            bw.write("xmlns:mat=\"http://www.pelvador.com/xmlschemas/TrackPointExtension/v2\"\n");
            bw.write("targetNamespace=\"http://www.topografix.com/GPX/1/1\">\n");
        } catch (Exception e) {

        }
    }

    /**
     * Writes one tracker's waypoints as a GPX file at outFile with a single track and a single
     * segment, and returns true on success. On any failure it sets result.errorCode to -1 and
     * returns false; call() moves on to the next tracker, so the failed file is simply left out of
     * the archive. An empty waypoint list still produces a file with an empty trkseg.
     */
    public static boolean writeGpxFile(DeviceInfo2 device, ArrayList<Waypoint> waypoints, File outFile, ExportResult result) {

        Logger.log("saveGpxFile: " + outFile.getPath() + " waypoints: " + waypoints.size(), "k");
        // only G2S (12) and G6S (14) report a battery level per point
        boolean dumpBattery = device.devType == 12 || device.devType == 14 ? true : false;
        BufferedWriter bw = null;
        Writer out = null;
        try {

            out = new FileWriter(outFile);
            bw = new BufferedWriter(out);
            writeGpxHeader(bw);
            // writeMetadata rejects device types it cannot map to a GtModel, such as a devType
            // still at -1 after call() failed to resolve it. That stops this file before any track
            // data is written.
            if (!writeMetadata(bw, device)) {
                result.errorCode = -1;
                return false;
            }

            bw.write("<trk>\n");
            bw.write("<trkseg>\n");

            for (int i = 0; i < waypoints.size(); i++) {
                Waypoint waypoint = waypoints.get(i);

                bw.write("<trkpt lat=\"" + waypoint.getLatitude() + "\" lon=\"" + waypoint.getLongitude() + "\">\n");
                bw.write("<ele>" + waypoint.getAltitude() + "</ele>\n");
                // Times are formatted in TimeZoneHelper.UTC with millisecond precision. The
                // trailing Z is a literal in the pattern and is not derived from the zone.
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                format.setTimeZone(TimeZoneHelper.UTC);
                bw.write("<time>" + format.format(new Date(waypoint.getTime())) + "</time>\n");
                // Only flagged points get a type element; points with flags 0 carry none.
                if (waypoint.flags != 0) {
                    bw.write("<type>" + "WpFlag:" + (waypoint.flags) + "</type>\n");
                }
                float speed = waypoint.getSpeed();
                float course = waypoint.getBearing();
                short sat = waypoint.satellites;
                short vid_sat = waypoint.qcnSatellites;
                // The standard sat element carries qcnSatellites, while satellites goes into the
                // custom sat_view extension below. The hdop element is filled from getAccuracy.
                bw.write("<sat>" + vid_sat + "</sat>\n");
                float errAdv = waypoint.getAccuracy();
                bw.write("<hdop>" + errAdv + "</hdop>\n");

                short batteryLevel = waypoint.battery;
                bw.write("<extensions>\n");
                bw.write("<gpxtpx:TrackPointExtension>\n");
                bw.write("<gpxtpx:speed>" + speed + "</gpxtpx:speed>\n");
                bw.write("<gpxtpx:course>" + course + "</gpxtpx:course>\n");
                bw.write("</gpxtpx:TrackPointExtension>\n");

                bw.write("<mat:TrackPointExtension>\n");
                bw.write("<mat:sat_view>" + sat + "</mat:sat_view>\n");
                // Battery is written only for devType 12 or 14, which writeMetadata maps to G2S
                // and G6S.
                if (dumpBattery) {
                    bw.write("<mat:battery>" + batteryLevel + "</mat:battery>\n");
                }
                bw.write("</mat:TrackPointExtension>\n");

                bw.write("</extensions>\n");
                bw.write("</trkpt>\n");
            }

            bw.write("</trkseg>\n");
            bw.write("</trk>\n");
            bw.write("</gpx>");
            bw.flush();
        } catch (Exception e) {
            Logger.log("Exception: " + e, "k");
            result.errorCode = -1;
            return false;
        } finally {
            try {
                if (bw != null)
                    bw.close();
                if (out != null)
                    out.close();
            } catch (Exception e) {
                Logger.error("Exception: ", e, "k");
            }
        }

        return true;
    }

    /**
     * Writes the metadata block. It maps the device type to a GtModel, then packs the model code,
     * device ID, display name, nickname and a fixed version as JSON into desc. For an unmapped
     * type it returns false without writing anything. It also returns false on any exception,
     * which may leave a partly written block.
     */
    public static boolean writeMetadata(BufferedWriter bw, DeviceInfo2 device) {
        try {
            int devType = device.devType;
            GtModel model;
            if (devType == 411) {
                model = GtModel.GT120;
            } else if (devType == 402) {
                model = GtModel.GT200;
            } else if (devType == 403) {
                model = GtModel.GT600;
            } else if (devType == 10) {
                model = GtModel.GT120B;
            } else if (devType == 11) {
                model = GtModel.GT600B;
            } else if (devType == 12) {
                model = GtModel.G2S;
            } else if (devType == 14) {
                model = GtModel.G6S;
            } else if (devType == 13) {
                model = GtModel.GW1;
            } else {
                model = GtModel.UNKNOWN;
            }
            // Any devType outside the eight listed above, including -1, ends up here.
            if (model == GtModel.UNKNOWN) {
                return false;
            }


            bw.write("<metadata>\n");
            {
                JSONObject jo = new JSONObject();
                jo.put("Manufacturer", "");
                jo.put("Model", model.code);
                jo.put("DeviceID", device.deviceId);
                jo.put("Name", device.getDisplayName());
                jo.put("Alias", device.getNickName());
                jo.put("Version", "1");
                String destination = jo.toString();
                // The JSON is encoded as UTF-8 bytes and then as Base64 with NO_WRAP. This keeps
                // it on one line of plain text inside desc, so quotes and braces need no XML
                // escaping.
                String descCoded = Base64.encodeToString(destination.getBytes("UTF-8"), Base64.NO_WRAP);
                if (!TextUtils.isEmpty(descCoded))
                    bw.write("<desc>" + descCoded + "</desc>\n");
            }
            // The metadata time is the moment of export, not the time of any waypoint.
            bw.write("<time>" + TimeZoneHelper.formatTime(new Date()) + "</time>\n");
            bw.write("</metadata>\n");

        } catch (Exception e) {
            Logger.error("Exception: ", e, "k");
            return false;
        }
        return true;
    }

    /**
     * Returns an ExportResult with errorCode 0 and the paths filled in only when both the .dev
     * file and the archive call succeed. Every earlier exit or failure leaves errorCode at -1 and
     * the paths empty.
     */
    @Override
    public final Object call() {
        int year = this.year;
        int month = this.month;
        int day = this.day;

        Logger.log("start export gw1 data..(" + year + "," + month + "," + day + ")","k");
        ArrayList<String> exportFiles = new ArrayList<>();
        ExportResult result = new ExportResult();
        result.errorCode = -1;

        DeviceInfo device = this.device;
        String saveFolderName = device.getDisplayName();
        // basePath and targetFolder come from the same call with the same display name, and
        // ensureDirectory runs on that folder before any file is opened in it.
        File basePath = AppHelper.getExternalDir(context, saveFolderName);
        Logger.log("folderPath: " + basePath, "k");
        FileUtil.ensureDirectory(basePath);
        File targetFolder = AppHelper.getExternalDir(context, device.getDisplayName());
        long rowID = RouteDatabase.getDeviceRowId(device.uniqueId);
        Logger.log("rawID =>  " + rowID,"k");
        // A gateway with no database row ends the export before any file is written.
        if (rowID < 0) {
            result.errorCode = -1;
            return result;
        }

        long endTime = System.currentTimeMillis();
        long startTime = 0;
        // With year -1 the window starts at 0, so the query covers everything up to now. Otherwise
        // the Calendar is set field by field to midnight UTC of the given day; for example, month
        // 0 with day 1 gives the first instant of January of that year. endTime is always the
        // current time.
        if (year != -1) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.set(calendar.YEAR, year);
            calendar.set(calendar.MONTH, month);
            calendar.set(calendar.DAY_OF_MONTH, day);
            calendar.set(calendar.HOUR_OF_DAY, 0);
            calendar.set(calendar.MINUTE, 0);
            calendar.set(calendar.SECOND, 0);
            calendar.set(calendar.MILLISECOND, 0);
            startTime = calendar.getTimeInMillis();
        }
        Logger.log("start: " + AppHelper.formatDate(startTime / 1000L) + "(" + startTime + ") end:" + AppHelper.formatDate(endTime / 1000L) + "(" + endTime + ")","k");
        // The preference file named by the gateway's uniqueId holds the manual-collect flag. When
        // the flag is set, trackers come from the gateway's own connected-device list; otherwise
        // they come from DeviceRepository's stored list for that gateway.
        SharedPreferences preferences = context.getSharedPreferences(device.uniqueId, Context.MODE_PRIVATE);
        boolean manualMode = preferences.getBoolean(context.getString(R.string.key_gw1_collect_manual), false);
        List<DeviceInfo2> tempDevices = manualMode ? device.getConnectDevices() : DeviceRepository2.getInstance(context).loadDevices(device.uniqueId);

        ArrayList<DeviceInfo2> exportDevices = new ArrayList<>();
        for (DeviceInfo2 connectDevice : tempDevices) {
            Logger.log("connectDevice: " + connectDevice.toString(),"k");
            // An unknown type is resolved from the registry profile found for the tracker's
            // Bluetooth address. Only G2S and G6S are recognised; any other result keeps -1, which
            // later makes writeGpxFile fail for this tracker.
            if (connectDevice.devType == -1) {
                DeviceProfiles.DeviceProfile matchedProfile = DeviceProfiles.findProfile(null, connectDevice.btAddress);
                DeviceModel model = matchedProfile != null ? matchedProfile.model : null;
                if (model == DeviceModel.G2S) {
                    connectDevice.devType = 12;
                } else if (model == DeviceModel.G6S) {
                    connectDevice.devType = 14;
                }
            }

            // A tracker without a device ID is looked up in RouteDatabase.deviceCache by its MAC
            // converted to a long, and the read is made while synchronized on the cache. With no
            // cached ID the tracker is skipped entirely, so it appears in neither the GPX set nor
            // DevDatInfoList.
            if (TextUtils.isEmpty(connectDevice.deviceId)) {
                long address = AddressConverter.macToLong(connectDevice.btAddress);
                ArrayMap deviceCache = RouteDatabase.deviceByRowIdCache;
                DeviceRecord db;
                synchronized (deviceCache) {
                    db = (DeviceRecord) deviceCache.getOrDefault(address, null);
                }
                if (db == null || TextUtils.isEmpty(db.getDeviceId())) {
                    Logger.log("Error: device ID empty","k");
                    continue;
                }
                connectDevice.deviceId = db.getDeviceId();
            }
            long deviceRowID = RouteDatabase.getDeviceRowId(connectDevice.deviceId);
            if (deviceRowID < 0) {
                Logger.log("Error: device row ID empty","k");
                continue;
            }

            // Pages through the tracker's points in the window. Each query passes the previous
            // page's group id as lastID, with a page limit of 999999. The loop ends only when a
            // page comes back empty, so all pages are joined in query order.
            ArrayList<Waypoint> waypoints = new ArrayList<>();
            boolean stop = false;
            long lastID = 0;
            while (!stop) {
                Waypoint.WaypointGroup waypointGroup = RouteDatabase.queryWaypoints(deviceRowID, null, null, new Range<>(startTime, endTime), 0, 0, lastID, 999999);
                List<Waypoint> resultList = waypointGroup.waypoints;
                if (resultList.size() <= 0) {
                    stop = true;
                } else {
                    waypoints.addAll(resultList);
                }
                lastID = waypointGroup.id;
            }
            // The tracker is added for DevDatInfoList before its GPX is written, so it is listed
            // there even if writeGpxFile then fails.
            exportDevices.add(connectDevice);
            // Files are named deviceId_displayName.gpx, with colons turned into underscores; a
            // display name "x:y" for device ID d gives d_x_y.gpx.
            String export_filename = String.format("%s_%s.gpx", connectDevice.deviceId, connectDevice.getDisplayName().replace(":", "_"));
            File outputFile = new File(targetFolder, export_filename);
            Logger.log("connectDevice:" + connectDevice.getDisplayName() + " => " + waypoints.size(),"k");
            if (writeGpxFile(connectDevice, waypoints, outputFile, result)) {
                exportFiles.add(outputFile.getAbsolutePath());
            }
        }


        // The .dev file describes the trackers. DevBasInfoList lists every device from
        // getConnectDevices, whatever the manual flag, each with a fixed false password flag and
        // an empty token. DevDatInfoList lists only the trackers that reached the export step.
        File devFile = new File(targetFolder, String.format("%s.dev", device.getDisplayName()));
        boolean isWrite = false;
        {
            try {
                Logger.log("saveDevFile start.","k");
                List<DeviceInfo2> connects = device.getConnectDevices();
                FileWriter fileWriter = null;
                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    XmlSerializer serializer = factory.newSerializer();
                    fileWriter = new FileWriter(devFile);

                    serializer.setOutput(fileWriter);
                    serializer.startDocument("UTF-8", false);
                    serializer.startTag(null, "GW1DevListFile");
                    serializer.startTag(null, "AttributeVersionNum");
                    serializer.text("0");
                    serializer.endTag(null, "AttributeVersionNum");

                    serializer.startTag(null, "DevBasInfoList");
                    for (int i = 0; i < connects.size(); i++) {
                        DeviceInfo2 connectDevice = connects.get(i);
                        serializer.startTag(null, "DevBasInfo");

                        serializer.startTag(null, "AliasName");
                        serializer.text(connectDevice.getDisplayName() != null ? connectDevice.getDisplayName() : "");
                        serializer.endTag(null, "AliasName");

                        serializer.startTag(null, "BTAddress");
                        serializer.text(connectDevice.btAddress);
                        serializer.endTag(null, "BTAddress");

                        serializer.startTag(null, "IsPwdValid");
                        serializer.text("false");
                        serializer.endTag(null, "IsPwdValid");

                        serializer.startTag(null, "PrivateToken");
                        serializer.text("");
                        serializer.endTag(null, "PrivateToken");

                        serializer.endTag(null, "DevBasInfo");

                    }
                    serializer.endTag(null, "DevBasInfoList");


                    serializer.startTag(null, "DevDatInfoList");
                    for (int i = 0; i < exportDevices.size(); i++) {
                        DeviceInfo2 connectDevice = exportDevices.get(i);
                        serializer.startTag(null, "DevDatInfo");

                        serializer.startTag(null, "AliasName");
                        serializer.text(TextUtils.isEmpty(connectDevice.getNickName()) ? "" : connectDevice.getNickName());
                        serializer.endTag(null, "AliasName");

                        serializer.startTag(null, "BTAddress");
                        serializer.text(connectDevice.btAddress);
                        serializer.endTag(null, "BTAddress");

                        serializer.endTag(null, "DevDatInfo");
                    }

                    serializer.endTag(null, "DevDatInfoList");

                    serializer.endTag(null, "GW1DevListFile");
                    serializer.endDocument();
                    // isWrite becomes true only after the document is ended and the writer is
                    // flushed and closed. Any exception leaves it false, which skips the archive
                    // and keeps errorCode at -1.
                    fileWriter.flush();
                    fileWriter.close();
                    isWrite = true;
                    Logger.log("saveDevFile ok.","k");
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.log("Exception:" + e,"k");
                    result.errorCode = -1;
                    Logger.log("saveDevFile failed.","k");
                } finally {
                    try {
                        if (fileWriter != null)
                            fileWriter.close();
                    } catch (Exception e) {
                        Logger.error("Exception: ", e, "k");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.log("Exception:" + e,"k");
                Logger.log("saveDevFile failed.","k");
                result.errorCode = -1;
            }
        }

        // exportFiles holds only the GPX files that were written successfully, and the .dev path
        // is appended last.
        if (isWrite) {
            exportFiles.add(devFile.getAbsolutePath());

            String exportedEndDate = AppHelper.formatDate(System.currentTimeMillis() / 1000L);
            // An all-time export is named "All" and leaves the stored last-export date untouched.
            // A dated export saves the current formatted date under KEY_LAST_EXPORT_DATE_GW1 in
            // the gateway's preferences.
            if (year == -1) {
                exportedEndDate = "All";
            } else {
                DeviceRepository2 repository = DeviceRepository2.getInstance(context);
                repository.context.getSharedPreferences(device.uniqueId, Context.MODE_PRIVATE).edit().putString("KEY_LAST_EXPORT_DATE_GW1", exportedEndDate).apply();
            }
            // Slashes are removed so the date can be part of the archive name; an all-time export
            // gives displayName_All.gw1.
            String mDownloadDate = exportedEndDate.replace("/", "");
            File outFile = new File(targetFolder, String.format("%s_%s.gw1", device.getDisplayName(), mDownloadDate));
            String[] files = new String[exportFiles.size()];
            files = exportFiles.toArray(files);
            try {
                Logger.log("start zip: " + files + " =>" + outFile.getAbsolutePath(),"k");
                // GeoMath.zipFiles receives the archive path and every collected file path. If it
                // throws, the method returns with errorCode -1 and no paths set.
                GeoMath.zipFiles(outFile.getAbsolutePath(), files);
                Logger.log("end zip: " + outFile.getAbsolutePath(),"k");
            } catch (Exception e) {

                Logger.error("Exception: ", e, "k");
                result.errorCode = -1;
                return result;
            }

            // Success is recorded only here, after the archive call has returned normally.
            result.folderPath = targetFolder.getAbsolutePath();
            result.outputFilePath = outFile.getAbsolutePath();
            result.errorCode = 0;
            Logger.log("end export...","k");
        }

        return result;
    }

    /**
     * Outcome of one export run, shared by writeGpxFile and call(). errorCode 0 means success and
     * -1 means failure, and both paths stay empty strings unless the run succeeds.
     */
    public static final class ExportResult {

        public String outputFilePath = "";
        public String folderPath = "";
        public int errorCode;

        @Override
        public final String toString() {
            return String.format("outputFilePath " + outputFilePath +
                    " ErrorCode:" + errorCode);
        }
    }
}
