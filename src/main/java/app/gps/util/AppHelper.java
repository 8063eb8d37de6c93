/*
 * Static helpers with no state of their own. Photo stickers are decoded at reduced size, turned
 * upright from their EXIF orientation and scaled to 256 by 256. They are then saved and read back
 * as sticker.jpg under a per-folder directory of the private device directory, with a bundled
 * default image when none loads. Raw GPS records are copied onto Waypoint objects field by field,
 * where later fields can overwrite earlier ones. Device models travel as integer codes:
 * getModelCode produces them, and the name, icon and label helpers read them back. The remaining
 * helpers format dates, distances and coordinates, pick battery and storage icons, show dialogs,
 * copy content and check the network.
 */
package app.gps.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Process;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import app.database.Waypoint;
import app.device.DeviceInfo;

import com.pelvador.igotugps.R;
import com.pelvador.igotugps.iGpsApp;
import com.pelvador.qbsdk.blekit.profile.client.zaldeza.GtModel;

import device.store.DeviceRepository2;

import log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import app.weather.ExtraData;
import app.weather.GpsRawRecord;
import app.weather.SatelliteInfo;
import app.weather.SpeedInfo;

public final class AppHelper {
    public static final int NONE = 0;

    /**
     * Returns null when the file cannot be decoded as an image. Otherwise the result is always 256
     * by 256, so the photo's aspect ratio is not kept.
     */
    public static Bitmap createPhotoSticker(String path) {
        int orientation;
        Logger.log("createPhotoSticker file -> " + path + " 256 256", "a");
        ExifInterface exif = null;
        try {
            // If EXIF cannot be read, exif stays null and the image is scaled without any
            // rotation.
            exif = new ExifInterface(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass reads only the dimensions so a reduced sample size can be chosen before
        // any pixels are loaded. Example: 4000 wide by 3000 high gives min(3000/256, 4000/256) =
        // min(11, 15) = 11. Images under 256 on a side give 0, which the decoder treats as full
        // size.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        opts.inSampleSize = Math.min(opts.outHeight / 256, opts.outWidth / 256);
        opts.inJustDecodeBounds = false;
        Bitmap bmSource = BitmapFactory.decodeFile(path, opts);
        if (bmSource == null) {
            return null;
        }
        if (exif != null) {
            // EXIF value 6 maps to 90 degrees, 3 to 180 and 8 to 270. Any other value, including
            // the default 1, gets no rotation.
            int orientation2 = exif.getAttributeInt("Orientation", 1);
            if (orientation2 == 6) {
                orientation = 90;
            } else if (orientation2 == 3) {
                orientation = 180;
            } else {
                orientation = orientation2 == 8 ? 270 : 0;
            }
            Logger.log("Exif existed !", "a");
            Matrix matrix = new Matrix();
            if (orientation != 0) {
                matrix.preRotate(orientation);
            }
            // Rotation happens before scaling, so a portrait photo stored sideways becomes upright
            // before it is squeezed to 256 by 256.
            Bitmap rotated = Bitmap.createBitmap(bmSource, 0, 0, bmSource.getWidth(), bmSource.getHeight(), matrix, true);
            return Bitmap.createScaledBitmap(rotated, 256, 256, true);
        }
        Bitmap bmResult = Bitmap.createScaledBitmap(bmSource, 256, 256, true);
        return bmResult;
    }

    /**
     * Reads the same path that saveBitmapAsJpg writes, built from getStickerDir, which creates the
     * directories as a side effect. A missing or undecodable file falls back to the default user
     * image, so the result is not null as long as that resource decodes.
     */
    public static Bitmap loadStickerBitmap(Context context, String stickerFolder) {
        StringBuilder sb = new StringBuilder();
        sb.append(getStickerDir(context, stickerFolder).getPath());
        sb.append("/sticker.jpg");
        String str = sb.toString();
        Bitmap loadedBm = null;
        File file = new File(str);
        if (file.exists()) {
            loadedBm = BitmapFactory.decodeFile(str);
        }
        if (loadedBm == null) {
            Bitmap loadedBm2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_user_default);
            return loadedBm2;
        }
        return loadedBm;
    }

    /**
     * The manual-collect flag is read from SharedPreferences named after the device's uniqueId and
     * defaults to false. While it is false, the devices stored in DeviceRepository2 for that id
     * are returned; only when it is true is the device's own connected list used. Either way the
     * caller gets a new ArrayList.
     */
    public static ArrayList getCollectList(Context mContext, DeviceInfo deviceInfo) {
        List retlist = deviceInfo.getConnectDevices();
        if (!mContext.getSharedPreferences(deviceInfo.uniqueId, Context.MODE_PRIVATE).getBoolean(mContext.getString(R.string.key_gw1_collect_manual), false)) {
            DeviceRepository2 repository = DeviceRepository2.getInstance(mContext);
            List gw1DevList = repository.loadDevices(deviceInfo.uniqueId);
            return new ArrayList(gw1DevList);
        }
        return new ArrayList(retlist);
    }

    /**
     * Directory layout is <private device dir>/photo_sticker/<stickerFolder>. A null or empty
     * folder returns photo_sticker itself, so all callers that pass no folder share one sticker.
     */
    public static File getStickerDir(Context mContext, String stickerFolder) {
        File fileRoot = mContext.getDir("device", 0);
        if (!fileRoot.exists()) {
            fileRoot.mkdirs();
        }
        File fileRoot2 = new File(fileRoot.getPath() + "/photo_sticker");
        if (!fileRoot2.exists()) {
            fileRoot2.mkdirs();
        }
        if (stickerFolder == null || stickerFolder.isEmpty()) {
            return fileRoot2;
        }
        File fileRoot3 = new File(fileRoot2.getPath() + "/" + stickerFolder);
        if (!fileRoot3.exists()) {
            fileRoot3.mkdirs();
        }
        return fileRoot3;
    }

    /**
     * Returns null if anything throws while building the point. A null time is one such case,
     * since getMillis is then called on null.
     */
    public static Waypoint convertToTrackPoint(GpsRawRecord gpsRawRecord) {
        int i;
        String str = gpsRawRecord.wpFlag;
        if (!TextUtils.isEmpty(str)) {
            try {
                // A flag such as "WpFlag:12" becomes 12. An empty flag or text that is not a
                // number after the prefix is removed becomes 0.
                i = Integer.parseInt(str.replace("WpFlag:", ""));
            } catch (Exception e) {
                i = 0;
            }
        } else {
            i = 0;
        }
        try {
            Waypoint tp = new Waypoint();
            tp.flags = i;
            tp.setTime(gpsRawRecord.time.getMillis());
            Double d = gpsRawRecord.altitude;
            if (d != null) {
                tp.setAltitude(d.floatValue());
            }
            Double d2 = gpsRawRecord.latitude;
            if (d2 != null) {
                tp.setLatitude(d2);
            }
            Double d3 = gpsRawRecord.longitude;
            if (d3 != null) {
                tp.setLongitude(d3);
            }
            Double d4 = gpsRawRecord.speed;
            if (d4 != null) {
                tp.setSpeed(d4.floatValue());
            } else {
                // The extra data is consulted only when the record has no direct speed. The lower
                // speed bound becomes the speed and the upper bound becomes the bearing. The
                // minimum count goes to battery and the maximum count to satellites.
                ExtraData extraData = gpsRawRecord.extraData;
                if (extraData != null) {
                    SpeedInfo speedInfo = extraData.bounds;
                    if (speedInfo != null) {
                        Double d5 = speedInfo.lower;
                        if (d5 != null) {
                            tp.setSpeed(d5.floatValue());
                        }
                        Double d6 = speedInfo.upper;
                        if (d6 != null) {
                            tp.setBearing(d6.floatValue());
                        }
                    }
                    SatelliteInfo satelliteInfo = extraData.countRange;
                    if (satelliteInfo != null) {
                        Integer num = satelliteInfo.minCount;
                        if (num != null) {
                            tp.battery = num.shortValue();
                        }
                        Integer num2 = satelliteInfo.maxCount;
                        if (num2 != null) {
                            tp.satellites = num2.shortValue();
                        }
                    }
                }
            }
            // This runs after the extra-data block, so a non-null bearing on the record replaces a
            // bearing taken from speedInfo.upper.
            Double d7 = gpsRawRecord.bearing;
            if (d7 != null) {
                tp.setBearing(d7.floatValue());
            }
            // A direct satellite count likewise replaces the one taken from countRange.maxCount.
            Double d8 = gpsRawRecord.satellites;
            if (d8 != null) {
                tp.satellites = d8.shortValue();
            }
            Double d9 = gpsRawRecord.qcnSatellites;
            if (d9 != null) {
                tp.qcnSatellites = d9.shortValue();
            }
            Double d10 = gpsRawRecord.precision;
            if (d10 != null) {
                tp.setAccuracy(d10.floatValue());
            }
            // qcnCount is applied after qcnSatellites, so when both are set, qcnCount wins.
            Integer num3 = gpsRawRecord.qcnCount;
            if (num3 != null) {
                tp.qcnSatellites = num3.shortValue();
            }
            // accuracy is applied after precision, so precision 5 with accuracy 3 leaves the
            // point's accuracy at 3.
            Double d11 = gpsRawRecord.accuracy;
            if (d11 != null) {
                tp.setAccuracy(d11.floatValue());
            }
            return tp;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Overwrites the sticker.jpg that loadStickerBitmap reads, at JPEG quality 100. Any failure is
     * only logged, and the caller is not told.
     */
    public static void saveBitmapAsJpg(Context mContext, Bitmap bm, String stickerFolder) {
        StringBuilder sb = new StringBuilder();
        sb.append(getStickerDir(mContext, stickerFolder).getPath());
        sb.append("/sticker.jpg");
        String str = sb.toString();
        try {
            File file = new File(str);
            if (file.exists()) {
                file.delete();
            }
            try (FileOutputStream out = new FileOutputStream(str)) {
                bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            }
        } catch (Exception e) {
            String str2 = Logger.TAG;
            Logger logger = Logger.instance;
            Logger.Level logLevel = Logger.Level.ERROR;
            if (logger.enabled) {
                Logger logWriter = logger.writer;
                // The writer is locked so this entry cannot interleave with other threads writing
                // to the same log.
                synchronized (logWriter) {
                    logWriter.write(System.currentTimeMillis(), Process.myTid(), logLevel, "a", "Exception -> saveBmpToJpgFile", null);
                }
            }
        }
    }

    /**
     * Both buttons run their optional callback before dismissing, so the callback still sees the
     * dialog open.
     */
    public static void showMessageDialog(Context context, String title, String msg, Runnable clickRunnable) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        // A null or empty title leaves the dialog without a title bar text.
        if (!TextUtils.isEmpty(title)) {
            dialog.setTitle(title);
        }
        dialog.setMessage(msg);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public final void onClick(DialogInterface dialog2, int which) {
                Runnable runnable = clickRunnable;
                if (runnable != null) {
                    runnable.run();
                }
                dialog2.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Each button runs its optional callback before dismissing. No cancel listener is set, so only
     * the two buttons run a callback.
     */
    public static void showConfirmDialog(Context context, String title, String msg, Runnable clickOkRunnable, Runnable clickCancelRunnable) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        if (!TextUtils.isEmpty(title)) {
            dialog.setTitle(title);
        }
        dialog.setMessage(msg);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public final void onClick(DialogInterface dialog2, int which) {
                Runnable runnable = clickOkRunnable;
                if (runnable != null) {
                    runnable.run();
                }
                dialog2.dismiss();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public final void onClick(DialogInterface dialog2, int which) {
                Runnable runnable = clickCancelRunnable;
                if (runnable != null) {
                    runnable.run();
                }
                dialog2.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Produces the integer codes that getModelName, getModelIcon and getDeviceLabel read back. For
     * example, GT200 becomes 402, and getModelName(402) returns "GT-200". A model not listed gives
     * -1, which getModelName turns into "GT-120B".
     */
    public static int getModelCode(GtModel model) {
        if (model == GtModel.GT120) {
            return 411;
        }
        if (model == GtModel.GT200) {
            return 402;
        }
        if (model == GtModel.GT600) {
            return 403;
        }
        if (model == GtModel.GT120B) {
            return 10;
        }
        if (model == GtModel.GT600B) {
            return 11;
        }
        if (model == GtModel.G2S) {
            return 12;
        }
        if (model == GtModel.G6S) {
            return 14;
        }
        if (model == GtModel.GW1) {
            return 13;
        }
        return -1;
    }

    /**
     * Only builds a path and does not create the file. With bool false the base is the private
     * "temp" directory; with true it is "temp" under iGpsApp.getAppDir.
     */
    public static String createTempFilePath(Context mContext, String filename, String suffix, boolean bool) {
        iGpsApp app = (iGpsApp) mContext.getApplicationContext();
        File fileRoot;
        if (!bool) {
            fileRoot = mContext.getDir("temp", 0);
        } else {
            fileRoot = new File(iGpsApp.getAppDir(mContext, "", true), "temp");
        }
        if (!fileRoot.exists()) {
            fileRoot.mkdirs();
        }
        // An empty filename is replaced by the current time in milliseconds, giving
        // "<dir>/<millis>.<suffix>".
        String path = TextUtils.isEmpty(filename) ? String.format("%s/%d.%s", fileRoot.getPath(), Long.valueOf(System.currentTimeMillis()), suffix) : String.format("%s/%s.%s", fileRoot.getPath(), filename, suffix);
        return path;
    }

    /**
     * Buckets: negative means unknown; 0–10 → 00, 11–25 → 25, 26–50 → 50, 51–85 → 75, above 85 →
     * 100. Example: 30 picks the 50 image.
     */
    public static int getBatteryIcon(int percentage) {
        if (percentage < 0) {
            return R.drawable.img_battery_unknown;
        }
        if (percentage >= 0 && percentage <= 10) {
            return R.drawable.img_battery_00;
        }
        if (percentage > 10 && percentage <= 25) {
            return R.drawable.img_battery_25;
        }
        if (percentage > 25 && percentage <= 50) {
            return R.drawable.img_battery_50;
        }
        if (percentage > 50 && percentage <= 85) {
            return R.drawable.img_battery_75;
        }
        return R.drawable.img_battery_100;
    }

    /**
     * addr must not be null. Example: model 403 with "AA:BB:CC:DD:EE:FF" drops the hyphen from
     * "GT-600" and the colons from the address, then keeps the last four characters, giving
     * "GT600-EEFF". An address shorter than 4 characters returns the plain model name, hyphen
     * kept.
     */
    public static String getDeviceLabel(int model, String addr) {
        if (addr.length() < 4) {
            return getModelName(model);
        }
        String mac = addr.replace(":", "");
        String fmtStr = String.format("%s-%s", getModelName(model).replace("-", ""), mac.substring(mac.length() - 4));
        return String.format(Locale.US, fmtStr);
    }

    /**
     * Codes 403 and 11 share one icon. Any other code, including 10, 402 and -1, gets the GT-120
     * icon.
     */
    public static int getModelIcon(int modelType) {
        if (modelType == 403) {
            return R.drawable.icon_gt_600b;
        }
        if (modelType == 411) {
            return R.drawable.icon_gt_120;
        }
        if (modelType == 11) {
            return R.drawable.icon_gt_600b;
        }
        if (modelType == 12) {
            return R.drawable.icon_g2s;
        }
        if (modelType == 14) {
            return R.drawable.icon_g6s;
        }
        if (modelType == 13) {
            return R.drawable.icon_gw1;
        }
        return R.drawable.icon_gt_120;
    }

    /**
     * Inverse of getModelCode for the listed codes. Any unlisted code, including -1, yields
     * "GT-120B".
     */
    public static String getModelName(int model) {
        if (model == 403) {
            return "GT-600";
        }
        if (model == 411) {
            return "GT-120";
        }
        if (model == 11) {
            return "GT-600B";
        }
        if (model == 10) {
            return "GT-120B";
        }
        if (model == 402) {
            return "GT-200";
        }
        if (model == 12) {
            return "G2S";
        }
        if (model == 14) {
            return "G6S";
        }
        if (model == 13) {
            return "GW1";
        }
        return "GT-120B";
    }

    /**
     * Takes seconds, not milliseconds, and formats in the default time zone.
     */
    public static String formatDate(long epochtime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        Date date = new Date(epochtime * 1000);
        String str = sdf.format(date);
        return str;
    }

    /**
     * Both times are in seconds. f_type picks the layout: 1 and any value other than 2 or 3 give
     * the begin time with hours; 2 and 3 give a date range. An f_type of 0 ends in a
     * NullPointerException.
     */
    public static String formatDateRange(long epochtime_begin, long epochtime_end, int f_type) {
        Date date_begin = new Date(1000 * epochtime_begin);
        Date date_end = new Date(epochtime_end * 1000);
        Calendar calendar_begin = new GregorianCalendar();
        calendar_begin.setTime(date_begin);
        Calendar calendar_end = new GregorianCalendar();
        calendar_end.setTime(date_end);
        // MONTH is 0-based, hence +1.
        int yb = calendar_begin.get(Calendar.YEAR);
        int ye = calendar_end.get(Calendar.YEAR);
        int mb = calendar_begin.get(Calendar.MONTH) + 1;
        int me = calendar_end.get(Calendar.MONTH) + 1;
        int db = calendar_begin.get(Calendar.DAY_OF_MONTH);
        int de = calendar_end.get(Calendar.DAY_OF_MONTH);
        // Every branch below depends on these six fields, all computed in the default time zone,
        // the same zone SimpleDateFormat uses.
        if (f_type == 0) {
            throw null;
        }
        int i = f_type - 1;
        if (i != 1) {
            if (i != 2) {
                SimpleDateFormat sdf_begin4 = new SimpleDateFormat("yyyy MM/dd HH:mm", Locale.US);
                String ret = sdf_begin4.format(date_begin);
                return ret;
            } else if (yb != ye || mb != me) {
                return "";
            } else {
                if (db == de) {
                    SimpleDateFormat sdf_begin5 = new SimpleDateFormat("yyyy MM/dd HH:mm", Locale.US);
                    String ret2 = sdf_begin5.format(date_begin);
                    return ret2;
                }
                // Same month, different days, so only the end day is appended. Example: days 3 and
                // 5 give "<yyyy> MM/03~05".
                SimpleDateFormat sdf_begin6 = new SimpleDateFormat("yyyy MM/dd", Locale.US);
                SimpleDateFormat sdf_end3 = new SimpleDateFormat("dd", Locale.US);
                String fdb = sdf_begin6.format(date_begin);
                String fde = sdf_end3.format(date_end);
                String retStr = String.format(Locale.US, "%s~%s", fdb, fde);
                return retStr;
            }
        } else if (yb == ye) {
            if (mb != me) {
                SimpleDateFormat sdf_begin7 = new SimpleDateFormat("yyyy MM/dd", Locale.US);
                SimpleDateFormat sdf_end4 = new SimpleDateFormat("MM/dd", Locale.US);
                String fdb2 = sdf_begin7.format(date_begin);
                String fde2 = sdf_end4.format(date_end);
                String retStr2 = String.format(Locale.US, "%s~%s", fdb2, fde2);
                return retStr2;
            } else if (db == de) {
                SimpleDateFormat sdf_begin8 = new SimpleDateFormat("yyyy MM/dd HH:mm", Locale.US);
                String ret3 = sdf_begin8.format(date_begin);
                return ret3;
            } else {
                SimpleDateFormat sdf_begin9 = new SimpleDateFormat("yyyy MM/dd", Locale.US);
                SimpleDateFormat sdf_end5 = new SimpleDateFormat("dd", Locale.US);
                String fdb3 = sdf_begin9.format(date_begin);
                String fde3 = sdf_end5.format(date_end);
                String retStr3 = String.format(Locale.US, "%s~%s", fdb3, fde3);
                return retStr3;
            }
        } else {
            SimpleDateFormat sdf_begin10 = new SimpleDateFormat("yyyy MM/dd", Locale.US);
            SimpleDateFormat sdf_end6 = new SimpleDateFormat("yyyy MM/dd", Locale.US);
            String fdb4 = sdf_begin10.format(date_begin);
            String fde4 = sdf_end6.format(date_end);
            String retStr4 = String.format(Locale.US, "%s~%s", fdb4, fde4);
            return retStr4;
        }
    }

    /**
     * distance is in kilometres, and -1 means unknown, shown as "-- " plus the unit. Numbers use
     * the default locale, so the decimal separator can vary.
     */
    public static String formatDistance(Context context, double distance, boolean p_isMetric) {
        int i;
        Locale locale = Locale.getDefault();
        if (distance == -1.0d) {
            if (p_isMetric) {
                i = R.string.str_title_unit_km_short;
            } else {
                i = R.string.str_title_unit_mile_short;
            }
            return String.format(locale, "-- %s", context.getString(i));
        } else if (p_isMetric) {
            // Only distances above 1 km print in km. Exactly 1.0 prints as "1000.00" metres, and
            // 0.5 as "500.00" metres.
            if (distance > 1.0d) {
                String unit = context.getString(R.string.str_title_unit_km_short);
                return String.format(locale, "%.2f %s", Double.valueOf(distance), unit);
            }
            return String.format(locale, "%.2f %s", Double.valueOf(distance * 1000.0d), context.getString(R.string.unit_m));
        } else if (0.621371d * distance < 1.0d) {
            return String.format(locale, "%.2f %s", Double.valueOf(distance * 1000.0d * 3.2808d), context.getString(R.string.unit_ft));
        } else {
            String unit2 = context.getString(R.string.str_title_unit_mile_short);
            return String.format(locale, "%.2f %s", Double.valueOf(0.621371d * distance), unit2);
        }
    }

    /**
     * A failed mkdirs is only logged, and the directory is still returned, so callers should not
     * assume it exists.
     */
    public static File getExternalDir(Context context, String dirName) {
        File dir = new File(context.getExternalFilesDir(null), dirName);
        if (!dir.exists()) {
            boolean result = dir.mkdirs();
            if (!result) {
                Logger.log("mkdirs failed: " + dir.getAbsolutePath(), "a");
            }
        }
        return dir;
    }

    /**
     * Longitude comes first, then latitude. Up to five decimals are kept, with trailing zeros
     * dropped. Example: 121.123456 becomes "121.12346" and 121.5 stays "121.5".
     */
    public static String formatCoordinates(double dlon, double dlat) {
        DecimalFormat formatter = new DecimalFormat("###.#####");
        String ret = String.format("%s, %s", formatter.format(dlon), formatter.format(dlat));
        return ret;
    }

    public static int getStorageIcon(int percentage) {
        if (percentage < 0) {
            return R.drawable.img_storage_unknown;
        }
        if (percentage >= 0 && percentage <= 10) {
            return R.drawable.img_storage_00;
        }
        if (percentage > 10 && percentage <= 25) {
            return R.drawable.img_storage_25;
        }
        if (percentage > 25 && percentage <= 50) {
            return R.drawable.img_storage_50;
        }
        if (percentage > 50 && percentage <= 85) {
            return R.drawable.img_storage_75;
        }
        return R.drawable.img_storage_100;
    }

    public static Boolean isMetricUnit(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.key_root_preference), Context.MODE_PRIVATE);
        // The unit is stored as a string: "0", or no stored value, means metric, and any other
        // value means imperial.
        boolean isMetric = prefs.getString(context.getString(R.string.key_distance_unit), "0").equals("0");
        return Boolean.valueOf(isMetric);
    }

    /**
     * A missing service, no active network, a network that is not connected, and any exception all
     * give false.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean isAvailable;
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService("connectivity");
            if (connectivity != null) {
                NetworkInfo info = connectivity.getActiveNetworkInfo();
                if (info != null) {
                    if (!info.isConnected()) {
                        isAvailable = false;
                    } else {
                        isAvailable = true;
                    }
                    return isAvailable;
                }
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean isValidLocation(Location loc) {
        double lat = loc.getLatitude();
        double lon = loc.getLongitude();
        // Bounds are inclusive: latitude 90 and longitude -180 pass, while latitude 91 fails.
        if (!(lat < -90.0d) && !(lat > 90.0d)) {
            if (lon < -180.0d || lon > 180.0d) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true only after the whole stream is copied and both streams are closed. An
     * IOException, including one thrown while closing, gives false.
     */
    public static boolean copyUriToFile(Context context, Uri srcUri, String strTargetPath) {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            try {
                try {
                    InputStream is = context.getContentResolver().openInputStream(srcUri);
                    bis = new BufferedInputStream(is);
                    // Append is false, so an existing target file is truncated and overwritten.
                    bos = new BufferedOutputStream(new FileOutputStream(strTargetPath, false));
                    byte[] buf = new byte[1024];
                    int len;
                    // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                    while ((len = bis.read(buf)) != -1) {
                        bos.write(buf, 0, len);
                    }
                    bis.close();
                    if (bos != null) {
                        bos.close();
                    }
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                    if (bis != null) {
                        bis.close();
                    }
                    if (bos != null) {
                        bos.close();
                    }
                    return false;
                }
            } catch (IOException e2) {
                e2.printStackTrace();
                return false;
            }
        } catch (Throwable th) {
            try {
                if (bis != null) {
                    bis.close();
                }
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e3) {
                e3.printStackTrace();
                return false;
            }
            throw th;
        }
    }
}
