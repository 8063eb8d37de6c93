/*
 * Collects static helpers used around device import and transfer: little-endian reads and writes
 * on byte arrays, conversion between MAC address strings, longs and hex text, a four-part firmware
 * version comparison that gates isFirmwareVersionCompatible, file naming and deletion, Android
 * location and Bluetooth permission checks, and recursive conversion of Java values to org.json
 * values. The methods keep no shared state and, apart from the platform queries, work only on
 * their arguments. Several build on each other: macToLong uses getMacFormat and chunk, readInt32
 * and readUInt32 use readInt16, and toJsonValue and toJsonArray call each other for nested arrays.
 */
package app.pedometer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.nfc.FormatException;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;


import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import app.support.AnchorCodec;
import bitset.TypedFlagSet;
import ble.DeviceModel;
import geo.GeoMath;

public abstract class AddressConverter {

    /**
     * Returns 2 for colon-separated form such as "AA:bb:CC:dd:EE:ff", 3 for twelve bare hex digits
     * such as "AABBCCDDEEFF", and 1 for anything else, including null or empty input; macToLong
     * relies on these three codes.
     */
    public static int getMacFormat(String str) {

        if (!TextUtils.isEmpty(str)) {
            if (str.matches("^([0-9A-Fa-f]{2}:){5}([0-9A-Fa-f]{2})$")) {
                return 2;
            }
            if (str.matches("^[0-9A-Fa-f]{12}$")) {
                return 3;
            }
        }
        return 1;
    }

    /**
     * Reads four bytes little-endian; lo is already masked to 16 bits, so OR-ing it under the
     * shifted high half cannot disturb the upper bits.
     */
    public static int readInt32(int i, byte[] in_buf) {
        int lo = readInt16(i, in_buf);
        int hi = readInt16(i + 2, in_buf);
        return hi << 16 | lo;
    }

    /**
     * Little-endian: bytes {0x34, 0x12} give 0x1234; masking with 0xFF stops negative bytes from
     * sign-extending; needs i + 1 inside the array.
     */
    public static int readInt16(int i, byte[] in_buf) {
        int lo = in_buf[i] & 0xFF;
        int hi = in_buf[i + 1] & 0xFF;
        return hi << 8 | lo;
    }

    public static int readUInt8(int i, byte[] in_buf) {
        return in_buf[i] & 0xFF;
    }

    /**
     * Widens the signed result to an unsigned value: bytes FF FF FF FF give int -1, which becomes
     * 4294967295 here.
     */
    public static long readUInt32(int i, byte[] in_buf) {
        return readInt32(i, in_buf) & 0xFFFFFFFFL;
    }

    /**
     * Packs the six bytes most significant first, so "AA:BB:CC:DD:EE:FF" and "AABBCCDDEEFF" both
     * give 0xAABBCCDDEEFF; unrecognised input yields 0, which formatMacAddress renders as
     * "00:00:00:00:00:00".
     */
    public static long macToLong(String mac) {
        int macFormat = getMacFormat(mac);
        if (macFormat == 1) {
            return 0L;
        }
        long result = 0;
        String[] split = macFormat == 2
                ? mac.split(":", -1) :
                chunk(mac, 2).toArray(new String[0]);

        for (String value : split) {
            result = (result << 8) + Integer.valueOf(value, 16);
        }
        return result;
    }

    /**
     * Cuts the string into consecutive pieces of numChunks characters, the last possibly shorter:
     * "abcde" with 2 gives "ab", "cd", "e"; an empty string gives an empty list.
     */
    private static ArrayList<String> chunk(String str, int numChunks) {
        ArrayList<String> listResults = new ArrayList<>();
        int length = str.length();

        for (int index = 0, pos = Math.min(length, numChunks);
             index < pos && pos <= str.length();
             index = pos, pos =Math.min(length, pos + numChunks)) {
            listResults.add(str.substring(index, pos));
        }
        return listResults;
    }

    /**
     * Returns a positive, zero or negative difference like a comparator, or Integer.MIN_VALUE when
     * either string fails the format check, so callers testing ">= 0" treat malformed versions as
     * too old.
     */
    public static int compareJPodVersion(String current, String minimumVersion) {

        // The character class splits on dots and capital letters, so "3.3.1805.03P" becomes "3",
        // "3", "1805", "03" because the trailing empty piece is dropped.
        String[] current_parts = current.split("[\\.[A-Z]]");
        String[] minimum_parts = minimumVersion.split("[\\.[A-Z]]");
        try {
            final String reg_cur = "^\\d{1,2}\\.\\d\\.\\d{4}\\.\\d{2}[A-Z]$";
            if (!current.matches(reg_cur))
                throw new FormatException("Invalid JPod version " + current);

            String reg_min = "^\\d{1,2}\\.\\d\\.\\d{4}\\.\\d{2}[A-Z]$";
            if (!minimumVersion.matches(reg_min))
                throw new FormatException("Invalid JPod version " + minimumVersion);

            // Numeric parts are compared in order and the first difference wins: "3.3.1805.04A"
            // against "3.3.1805.03P" returns 4 - 3 = 1 before the letters are looked at.
            for (int i = 0; i < 4; i++) {
                int cur = Integer.parseInt(current_parts[i]);
                int min = Integer.parseInt(minimum_parts[i]);
                if (cur != min) {
                    return cur - min;
                }
            }

            // Only when all four numbers match does the suffix letter decide, so "3.3.1805.03Q"
            // against "3.3.1805.03P" returns 'Q' - 'P' = 1.
            final char c1 = current.charAt(current.length() - 1);
            final char c2 = minimumVersion.charAt(minimumVersion.length() - 1);
            return c1 - c2;

        } catch (Exception e) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Returns a File in dir that does not exist yet, trying the name as given and then
     * "name-1.ext", "name-2.ext" and so on; if every candidate up to the loop limit exists, the
     * last one checked is returned.
     */
    public static File findAvailableFile(File dir, String filename) {

        File file = null;
        // Splits only at the last dot, so "log.2024.txt" keeps "log.2024" as the base and "txt" as
        // the extension; a name without a dot gives one part and numbered names get no extension.
        String[] parts = filename.split("\\.(?=[^\\.]+$)");
        // try numbered names until one does not exist yet
        for (int index = 1; index < 3000; index++) {
            file = new File(dir, filename);

            if (!file.exists()) break;

            if (parts.length > 1) {
                // Numbers are always appended to the original base, so tries go "log-1.txt",
                // "log-2.txt" rather than "log-1-2.txt".
                filename = String.format(Locale.getDefault(), "%s-%d.%s", parts[0], index, parts[1]);
            } else {
                filename = String.format(Locale.getDefault(), "%s-%d", parts[0], index);
            }
        }

        return file;
    }

    /**
     * When both the device and the app's target SDK are 31 or higher, this returns true without
     * any check; otherwise API 28 and up asks LocationManager and older versions read the secure
     * LOCATION_MODE setting.
     */
    public static boolean isLocationServiceEnabled(Context context) {

        boolean result = true;
        Context app_context = context.getApplicationContext();
        if (Build.VERSION.SDK_INT < 31 ||
                app_context.getApplicationInfo().targetSdkVersion < 31) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                //location is enabled if the location manager exists and it is enabled
                LocationManager lm = (LocationManager)
                        context.getSystemService(Context.LOCATION_SERVICE);
                result = lm != null && lm.isLocationEnabled();
            } else {
                int mode;
                try {
                    mode = Settings.Secure.getInt(context.getContentResolver(),
                            Settings.Secure.LOCATION_MODE);
                } catch (Settings.SettingNotFoundException e) {
                    // A missing setting counts as location off.
                    mode = Settings.Secure.LOCATION_MODE_OFF;
                }
                result = (mode != Settings.Secure.LOCATION_MODE_OFF);
            }
        }
        return result;
    }

    /**
     * Reads the stream to its end through 1024-byte reads into a 64 KiB buffer and returns an
     * array of exactly the bytes read; the caller's stream is not closed here.
     */
    public static byte[] readStreamFully(InputStream inputStream) throws IOException {
        BufferedInputStream input = new BufferedInputStream(inputStream);

        //calculate the size of the initial vector
        int size = (int) Math.max(65536, 65536L);

        if (size < 0) throw new IllegalArgumentException("Buffer capacity may not be negative");

        int nread, read = 0;
        byte[] buffer = new byte[size];
        byte[] tmp = new byte[1024];
        while (true) {
            //read the data into the temporary buffer
            nread = input.read(tmp, 0, 1024);
            if (nread == -1) break;
            if (nread < 0 || nread + 0 > 1024) throw new IndexOutOfBoundsException();
            if (nread == 0) continue;

            int length = read + nread;
            if (length > buffer.length){
                // The buffer at least doubles, so overflowing 65536 bytes with a 1024-byte read
                // grows it to 131072 rather than 66560, keeping copying rare.
                int align = Math.max(buffer.length << 1, length);
                byte[] newbuf = new byte[align];// grow fastly
                System.arraycopy(buffer, 0, newbuf, 0, read);
                buffer = newbuf;
            }
            System.arraycopy(tmp, 0, buffer, read, nread);
            read = length;
        }
        //trim the buffer to real size
        byte[] array = new byte[read];
        // The result is trimmed to the real length, so an empty stream yields a zero-length array.
        if (read > 0) System.arraycopy(buffer, 0, array, 0, read);
        return array;
    }

    /**
     * Children go first because a directory can only be deleted once empty; listFiles returning
     * null skips the children, and failed deletions are not reported.
     */
    public static void deleteRecursive(File file) {
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            if (listFiles != null) {
                for (File child : listFiles) {
                    deleteRecursive(child);
                }
            }
        }
        file.delete();
    }

    /**
     * Writes the low size bytes of value little-endian: 0x0102 with size 2 stores {0x02, 0x01};
     * when dst is null or too short from dstOffset, a fresh array of size bytes is used instead,
     * so callers must use the returned array.
     */
    public static byte[] write(long value, int size, byte[] dst, int dstOffset) {

        if (dst == null || dst.length - dstOffset < size) {
            dst = new byte[size];
            dstOffset = 0;
        }
        for (int i = 0; i < size; i++) {
            byte b = (byte) ((value >>> (i * 8)) & 0xFF);
            dst[dstOffset + i] = b;
        }
        return dst;
    }

    /**
     * Lowercase hex, high nibble first, glue only between bytes: {0x0A, (byte) 0xFF} with ":"
     * gives "0a:ff"; null or empty input gives "".
     */
    public static String bytesToHex(byte[] bytes, String glue) {
        if (bytes == null || bytes.length == 0) return "";

        StringBuilder result = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            result.append(toHexChar((byte) (b >>> 4 & 0x0F)));
            result.append(toHexChar((byte) (b & 0x0F)));
            if (i != bytes.length - 1) {
                result.append(glue);
            }
        }
        return result.toString();
    }

    /**
     * Inverse of macToLong: takes the low 48 bits and prints the most significant byte first in
     * uppercase, so 0xAABBCCDDEEFF gives "AA:BB:CC:DD:EE:FF"; higher bits are ignored.
     */
    public static String formatMacAddress(long macAddress) {
        byte[] buff = new byte[6];
        for (int i = 0; i < buff.length; i++) {
            buff[i] = (byte) ((macAddress >>> (i * 8)) & 0xFF);
        }
        return String.format("%02X:%02X:%02X:%02X:%02X:%02X", buff[5], buff[4], buff[3], buff[2],
                buff[1], buff[0]);
    }

    /**
     * Only the low nibble is used, so any byte maps to one of the sixteen digits.
     */
    public static final char toHexChar(byte b) {
        final char[] hexdigit = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c',
                'd', 'e', 'f'};
        return hexdigit[b & 0x0F];
    }

    /**
     * Decodes a UTF-8 string from a fixed-size field, dropping trailing zero bytes; any decoding
     * error yields "".
     */
    public static String bytesToString(int pos, int count, byte[] bytes) {

        // A count of zero or less means everything from pos to the end; the count is also cut to
        // the bytes available and never goes below 0.
        count = Math.max(count <= 0 ? bytes.length - pos :
                Math.min(bytes.length - pos, count), 0);

        // Trailing NUL padding is removed: "AB" followed by two zero bytes decodes as "AB".
        for (; count > 0; count--) {
            if ((int) bytes[pos + count - 1] != 0) {
                break;
            }
        }
        String result;
        try {
            result = new String(bytes, pos, count, StandardCharsets.UTF_8);
        } catch (Exception e) {
            result = "";
        }
        return result;
    }

    /**
     * min is tested first, so if min exceeds max, values below min return min and all others
     * return max.
     */
    public static int clamp(int value, int min, int max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    /**
     * Lists, in array order and by their toString form, each entry whose isSet accepts flags, for
     * example "[A, C]"; with no match the result is "[]".
     */
    public static String describeFlags(int flags, TypedFlagSet[] flagsValues) {

        StringBuilder result = new StringBuilder("[");
        for (int i = 0, count = 0; i < flagsValues.length; i++) {
            if (flagsValues[i].hasFlag(flags)) {
                if (count++ != 0) result.append(", ");
                result.append(flagsValues[i]);
            }
        }
        return result.append("]").toString();
    }

    public static boolean isFirmwareVersionCompatible(DeviceModel model, String fwVersion) {

        if (model == null || TextUtils.isEmpty(fwVersion)) return false;
        // These models are accepted for any non-empty firmware string, without a version check.
        if (DeviceModel.Q69 == model || DeviceModel.Q80 == model
                || DeviceModel.Q82 == model || DeviceModel.Q82G == model
                || DeviceModel.Q90 == model || DeviceModel.Q90G == model) {
            return true;
        }
        // Other models need their own compatibility flag and firmware at least "3.3.1805.03P"; a
        // malformed version compares as Integer.MIN_VALUE and so fails.
        return model.isCompatible() && compareJPodVersion(fwVersion, "3.3.1805.03P") >= 0;
    }

    /**
     * True when every byte in the range is 0x00 or 0xFF; a negative offset, a count of zero or
     * less, or a range past the end returns false.
     */
    public static boolean isBlank(int offset, int count, byte[] data) {

        // Writing the bound as offset > length - count avoids overflowing offset + count for large
        // counts.
        if (offset < 0 || count <= 0 || offset > data.length - count) {
            return false;
        }
        int end = offset + count;
        while (offset < end) {
            if (data[offset] != 0 && data[offset] != (byte) 0xFF) {
                return false;
            }
            ++offset;
        }
        return true;
    }

    /**
     * Returns the first index where target appears in array by plain comparison at each start: {1,
     * 2, 3, 2, 3} with {2, 3} gives 1.
     */
    public static int indexOfBytes(byte[] array, byte[] target) {

        int sourceCount = Math.min(array.length - 0, array.length);
        // An empty array gives -1 even for an empty target; an empty target on a non-empty array
        // matches at 0.
        if (array.length <= 0 || target.length > sourceCount) {
            return -1;
        }
        if (target.length == 0) {
            return 0;
        }
        // Last start position that still leaves room for the whole target, so array[i + j] stays
        // in bounds.
        int maxStart = 0 + sourceCount - target.length + 1;
        next:
        for (int i = 0; i < maxStart; i++) {
            for (int j = 0; j < target.length; j++) {
                if (array[i + j] != target[j])
                    continue next;
            }
            return i;
        }
        return -1;
    }

    /**
     * Returns null when value is not an array; each element goes through toJsonValue, so arrays of
     * arrays nest as JSONArrays.
     */
    public static JSONArray toJsonArray(Object value) {
        JSONArray result = null;
        if (value.getClass().isArray()) {
            int arrayLength = Array.getLength(value);
            result = new JSONArray();
            for (int i = 0; i < arrayLength; i++) {
                result.put(toJsonValue(Array.get(value, i)));
            }
        }
        return result;
    }

    /**
     * Converts a value to something org.json accepts: null becomes JSONObject.NULL, JSON values,
     * boxed primitives and strings pass through, collections, arrays and maps are wrapped, and any
     * failure or unhandled type yields null.
     */
    public static Object toJsonValue(Object object) {

        if (object == null) {
            return JSONObject.NULL;
        }
        if (object instanceof JSONArray || object instanceof JSONObject) {
            return object;
        }
        if (object.equals(JSONObject.NULL)) {
            return object;
        }
        try {
            if (object instanceof Collection) {
                return new JSONArray((Collection<?>) object);
            }
            if (object.getClass().isArray()) {
                return toJsonArray(object);
            }
            if (object instanceof Map) {
                return new JSONObject((Map<?, ?>) object);
            }
            if (object instanceof Boolean ||
                    object instanceof Byte ||
                    object instanceof Character ||
                    object instanceof Double ||
                    object instanceof Float ||
                    object instanceof Integer ||
                    object instanceof Long ||
                    object instanceof Short ||
                    object instanceof String) {
                return object;
            }
            // Such objects supply their own JSON form through request.
            if (object instanceof AnchorCodec) {
                return ((AnchorCodec) object).toJson(null, null);
            }
            // Other platform classes fall back to their string form; classes from any other
            // package yield null.
            if (object.getClass().getPackage().getName().startsWith("java.")) {
                return object.toString();
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Compares with Objects.equals, so a null value matches a null element.
     */
    public static boolean contains(Object[] array, String value) {
        if (array == null || array.length == 0)
            return false;
        for (Object o : array) {
            if (Objects.equals(o, value))
                return true;
        }
        return false;
    }

    /**
     * Returns the scan-related permissions that are not granted yet, as an array ready for a
     * permission request; it is empty when all are granted.
     */
    public static String[] getScanPermissions(Context appContext, boolean locationEnabled) {

        ArrayList<String> result = new ArrayList<>();
        // On API 31+ with a target of 31+, BLUETOOTH_CONNECT is always checked while
        // BLUETOOTH_SCAN is only asked for when locationEnabled is true.
        if (Build.VERSION.SDK_INT >= 31 && appContext.getApplicationInfo().targetSdkVersion >= 31) {

            if (locationEnabled &&
                    GeoMath.checkPermission(appContext, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                result.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (GeoMath.checkPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                result.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        } else {
            // Older setups need fine location for scanning, and only when locationEnabled is true.
            if (locationEnabled &&
                    GeoMath.checkPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                result.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }
        return result.toArray(new String[0]);
    }
}
