/*
 * Reads a GPX document from a content Uri and turns it into an ImportResult holding the source
 * device and the converted track points. call first parses the stream with an XmlPullParser handed
 * to GpxParser. It then decodes the metadata text as Base64 JSON to learn DeviceID, Model, Name
 * and Alias, and either looks the device up in DeviceRepository or builds a new DeviceInfo. Next
 * it walks every track, segment and reading, converting each reading with
 * AppHelper.convertToTrackPoint and passing each segment's points to LocationOptimizer.optimize.
 * Failures are reported through errorCode: -1 for an unreadable stream, a bad description or other
 * exceptions, and -2 for missing metadata or an unsupported model.
 */
package com.pelvador.igotugps.ui.home;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;


import com.pelvador.qbsdk.blekit.profile.client.zaldeza.GtModel;

import app.device2.LocationOptimizer;

import app.database.DeviceRecord;
import app.database.RouteDatabase;
import app.database.Waypoint;

import app.device.DeviceInfo;

import app.weather.GpsRawRecord;
import app.weather.GpxData;
import app.weather.GpxMetadata;
import app.weather.GpxTrack;
import app.weather.GpxTrackSegment;

import log.Logger;

import parser.GpxParser;

import device.store.DeviceRepository;

import app.gps.util.AppHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public final class GpxImportTask implements Callable {

    public final Uri uri;
    public final Context context;

    public GpxImportTask(Context context, Uri uri) {
        this.uri = uri;
        this.context = context;
    }

    @Override
    public Object call() {
        Context context = this.context;
        Logger.log("start import... ", "l");

        // Stays null when opening or parsing fails, and the check below turns that into errorCode
        // -1.
        GpxData gpxData = null;
        InputStream in = null;
        ImportResult result = new ImportResult();
        try {
            in = context.getContentResolver().openInputStream(uri);
            XmlPullParser parser  = Xml.newPullParser();
            // Namespace processing is off, so element names are reported as written, prefix
            // included.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the document itself.
            parser .setInput(in, null);
            // Moves to the first start tag so GpxParser begins at the root element; anything other
            // than a tag here throws and ends in errorCode -1.
            parser .nextTag();
            gpxData = GpxParser.parse(parser );

        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed close also discards the parsed data, so the import reports -1.
                    gpxData = null;
                }
            }
        }

        if (gpxData == null) {
            result.errorCode = -1;
            return result;
        }

        try {
            GpxMetadata md = gpxData.header;
            if (md == null) {
                result.errorCode = -2;
                return result;
            }
            JSONObject json = null;
            String desc = md.text;
            String deviceID = "";
            String deviceName = "";
            String deviceAlias = "";
            // Model 10 applies when the description is absent or has no Model key, and it is in
            // the accepted set below.
            int model = 10;

            // without a description the defaults above are used
            if (desc != null) {
                try {
                    // An empty description leaves json null and so fails the import with -1,
                    // unlike a null description.
                    if (desc.length() > 0) {
                        byte[] base64Binary = Base64.decode(desc, Base64.NO_WRAP);
                        String str = new String(base64Binary);
                        json = new JSONObject(str);
                    }
                } catch (Exception e) {
                    json = null;
                }

                // a description that is not encoded JSON fails the import
                if (json == null) {
                    result.errorCode = -1;
                    return result;
                }

                Logger.log("desc: " + json.toString(), "l");

                // Each key is optional, and a missing one keeps its default; a present value of
                // the wrong type throws, and the outer catch returns -1.
                if (json.has("DeviceID"))
                    deviceID = json.getString("DeviceID");

                if (json.has("Model"))
                    model = json.getInt("Model");

                if (json.has("Name")) {
                    deviceName = json.getString("Name");
                }

                if (json.has("Alias")) {
                    deviceAlias = json.getString("Alias");
                }
                // Model 51 is rewritten to 11 before the check, so it passes and a new DeviceInfo
                // is built with 11.
                if (model == 51)
                    model = 11;
                // Any model outside these eight values returns -2; this check runs only when a
                // description was present.
                if (!(model == 10
                        || model == 411
                        || model == 11
                        || model == 403
                        || model == 402
                        || model == 12
                        || model == 14
                        || model == 13)) {
                    result.errorCode = -2;
                    return result;
                }
            }

            // A device already stored under this id is returned as is, so Name, Alias and Model
            // from the file are used only when none is found.
            result.device = new DeviceRepository(context).findByUniqueId(deviceID);
            if (result.device == null) {
                result.device = new DeviceInfo(model, deviceID, deviceName);
                // Only a non-empty Alias replaces the new device's nickName.
                if (!TextUtils.isEmpty(deviceAlias))
                    result.device.nickName = deviceAlias;
            }
        } catch (Exception e) {
            // Any other failure in this block, including a repository error, is reported as -1.
            result.errorCode = -1;
            return result;
        }

        // trackPoints collects every converted point of the file in track, segment, reading order,
        // while segmentPoints is reused for one segment at a time.
        ArrayList<Waypoint> trackPoints = new ArrayList<>();
        ArrayList<Waypoint> segmentPoints = new ArrayList<>();
        try {
            List<GpxTrack> tracks = gpxData.days;
            Logger.log("tracks: " + tracks.size(), "l");
            for(int i  = 0; i < tracks.size(); i++) {

                List<GpxTrackSegment> segments = tracks.get(i).periods;
                Logger.log("track " + i + " segments: " + segments.size(), "l");

                for (int j = 0; j < segments.size(); j++) {
                    List<GpsRawRecord> pts = segments.get(j).readings;
                    Logger.log("track " + i + " segments  " + j + " trackPoints: " + pts.size(), "l");

                    // Clearing keeps the optimizer to the current segment; without it each call
                    // would also see every earlier segment's points.
                    segmentPoints.clear();

                    for (int k = 0; k < pts.size(); k++) {
                        GpsRawRecord rawRec = pts.get(k);
                        if (rawRec.type != null && rawRec.type.length() > 0) {
                            Logger.log("point " + k + " type: " + rawRec.type, "l");
                        }
                        Waypoint trackPt = AppHelper.convertToTrackPoint(rawRec);
                        // Readings that convert to null are dropped, so pointCount can be lower
                        // than the number of readings.
                        if (trackPt != null) {
                            trackPoints.add(trackPt);
                            segmentPoints.add(trackPt);
                        }
                    }

                    // segmentPoints holds the same Waypoint objects as trackPoints, so changes the
                    // optimizer makes to those objects show in the result, while removals from
                    // this list do not. A failure here is only logged, and the points are kept.
                    try {
                        LocationOptimizer.optimize(segmentPoints, Boolean.TRUE);
                    } catch (Exception e) {
                        Logger.log("Exception: " + e, "l");
                    }
                }
            }
            result.points = trackPoints;

            Logger.log("start test data ", "l");

            for (int i = 0; i < trackPoints.size(); i++) {
                Waypoint trackPt = trackPoints.get(i);
                Logger.log("test data " + i + " : " +
                        trackPt.getTime() + " " +
                        trackPt.getSpeed() + " " +
                        trackPt.flags + " " +
                        trackPt.getLatitude() + " " +
                        trackPt.getLongitude(), "l");
            }

            Logger.log("end test data ", "l");

            // errorCode becomes 0 only after every segment has been processed without an exception
            // reaching the outer catch.
            result.pointCount = trackPoints.size();
            result.errorCode = 0;

        } catch (Exception e) {
            Logger.error("Exception:", e, "l");
            result.errorCode = -1;
        }
        Logger.log("end import...","l");
        return result;
    }

    /**
     * Stores a device row for the model, mapped first through GtModel.fromNative, and the id, with
     * empty name and alias, via RouteDatabase. Returns the row id read back by deviceID.
     */
    public static long saveDevice(int model, String deviceID) {

        GtModel gtModel = GtModel.fromNative(model);
        DeviceRecord deviceRecord = new DeviceRecord(gtModel);
        deviceRecord.deviceId = deviceID;
        deviceRecord.name = "";
        deviceRecord.alias = "";
        RouteDatabase.addDeviceItem(null, deviceRecord, false);
        long deviceRowID = RouteDatabase.getDeviceRowId(deviceID);
        Logger.log("deviceRowID: " + deviceRowID ,"l");

        return deviceRowID;
    }

    /**
     * Outcome of one call: errorCode 0 on success, -1 or -2 on failure. device and points are
     * filled as far as the import got, and name is always empty.
     */
    @SuppressWarnings("WeakerAccess")
    public final static class ImportResult {

        final public String name = "";
        public int pointCount;
        public int errorCode;
        public ArrayList<Waypoint> points = new ArrayList<>();
        public DeviceInfo device;

        @Override
        public String toString() {
            return String.format("Name: " + name + " ErrorCode:" + errorCode + " ptCount:" + pointCount);
        }
    }
}
