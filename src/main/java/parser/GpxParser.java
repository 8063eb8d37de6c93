package parser;

import app.weather.Bounds;
import app.weather.ExtraData;
import app.weather.GpsRawRecord;
import app.weather.GpxData;
import app.weather.GpxMetadata;
import app.weather.GpxTrack;
import app.weather.GpxTrackSegment;
import app.weather.SatelliteInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a GPX 1.1 document as the app's GPX export writes it (GpxExportTask, Gw1ExportTask) into
 * the GPX model: the metadata's desc, and per track its segments and their points (lat, lon, ele,
 * time, type, sat, hdop and the extensions gpxtpx:speed, gpxtpx:course, mat:sat_view and
 * mat:battery). The parser stands on the gpx element, with namespace processing off, so element
 * names keep their prefixes. Other elements are skipped.
 */
public final class GpxParser {

    private interface ChildReader {
        void read(XmlPullParser parser, String name) throws XmlPullParserException, IOException;
    }

    public static GpxData parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "gpx");
        GpxData.WeatherReportBuilder gpx = new GpxData.WeatherReportBuilder();
        gpx.currentReadings = new ArrayList<>();
        gpx.hourlySections = new ArrayList<>();
        gpx.days = new ArrayList<>();
        children(parser, (p, name) -> {
            if (name.equals("metadata")) {
                GpxMetadata.LabelBuilder metadata = new GpxMetadata.LabelBuilder();
                children(p, (q, child) -> {
                    if (child.equals("desc")) {
                        metadata.text = q.nextText().trim();
                    } else {
                        skip(q);
                    }
                });
                gpx.header = new GpxMetadata(metadata);
            } else if (name.equals("trk")) {
                gpx.days.add(readTrack(p));
            } else {
                skip(p);
            }
        });
        return new GpxData(gpx);
    }

    private static GpxTrack readTrack(XmlPullParser parser) throws XmlPullParserException, IOException {
        GpxTrack.DayBuilder track = new GpxTrack.DayBuilder();
        track.periods = new ArrayList<>();
        children(parser, (p, name) -> {
            if (name.equals("trkseg")) {
                GpxTrackSegment.PeriodBuilder segment = new GpxTrackSegment.PeriodBuilder();
                List<GpsRawRecord> points = new ArrayList<>();
                segment.readings = points;
                children(p, (q, child) -> {
                    if (child.equals("trkpt")) {
                        points.add(readPoint(q));
                    } else {
                        skip(q);
                    }
                });
                track.periods.add(new GpxTrackSegment(segment));
            } else {
                skip(p);
            }
        });
        return new GpxTrack(track);
    }

    private static GpsRawRecord readPoint(XmlPullParser parser) throws XmlPullParserException, IOException {
        GpsRawRecord.DailyReadingBuilder point = new GpsRawRecord.DailyReadingBuilder();
        point.latitude = Double.valueOf(parser.getAttributeValue(null, "lat"));
        point.longitude = Double.valueOf(parser.getAttributeValue(null, "lon"));
        // speed and course (gpxtpx), satellites in view and battery (mat)
        Bounds.BoundsBuilder speed = new Bounds.BoundsBuilder();
        SatelliteInfo.CountRangeBuilder satellites = new SatelliteInfo.CountRangeBuilder();
        ChildReader field = new ChildReader() {
            @Override
            public void read(XmlPullParser p, String name) throws XmlPullParserException, IOException {
                switch (name) {
                    case "ele":
                        point.altitude = Double.valueOf(p.nextText().trim());
                        break;
                    case "time":
                        point.time = DateTime.parse(p.nextText().trim());
                        break;
                    case "type":
                        point.type = p.nextText().trim();
                        point.wpFlag = point.type;
                        break;
                    case "sat":
                        point.qcnCount = Integer.valueOf(p.nextText().trim());
                        break;
                    case "hdop":
                        point.accuracy = Double.valueOf(p.nextText().trim());
                        break;
                    case "extensions":
                    case "gpxtpx:TrackPointExtension":
                    case "mat:TrackPointExtension":
                        children(p, this);
                        break;
                    case "gpxtpx:speed":
                        speed.lower = Double.valueOf(p.nextText().trim());
                        break;
                    case "gpxtpx:course":
                        speed.upper = Double.valueOf(p.nextText().trim());
                        break;
                    case "mat:sat_view":
                        satellites.maxCount = Integer.valueOf(p.nextText().trim());
                        break;
                    case "mat:battery":
                        satellites.minCount = Integer.valueOf(p.nextText().trim());
                        break;
                    default:
                        skip(p);
                }
            }
        };
        children(parser, field);
        ExtraData.SummaryBuilder extra = new ExtraData.SummaryBuilder();
        extra.bounds = new Bounds(speed);
        extra.countRange = new SatelliteInfo(satellites);
        point.extraData = new ExtraData(extra);
        return new GpsRawRecord(point);
    }

    // Hands each child element of the current one to the reader, which reads it up to its end
    // tag; stops at the current element's end tag.
    private static void children(XmlPullParser parser, ChildReader reader) throws XmlPullParserException, IOException {
        int depth = parser.getDepth();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT
                && !(event == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (event == XmlPullParser.START_TAG) {
                reader.read(parser, parser.getName());
            }
        }
    }

    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        children(parser, (p, name) -> skip(p));
    }
}
