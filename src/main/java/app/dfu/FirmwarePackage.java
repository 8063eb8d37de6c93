/*
 * Pairs firmware metadata with its image bytes. FirmwareMeta is built from a JSON object by parse,
 * which reads absent keys as empty strings or 0. Identity uses model, version and hardware only,
 * so entries that differ just in hint, description or file are equal and hash alike.
 */
package app.dfu;

import com.pelvador.qbsdk.blekit.profile.client.zaldeza.GtModel;

import java.io.File;
import java.util.Objects;

import org.json.JSONObject;

import util.EnumTables;

public final class FirmwarePackage {
    /**
     * The no-argument constructor always throws a NullPointerException through throw null, so
     * instances come only from the two-argument form.
     */
    public FirmwarePackage() {
        throw null;
    }

    public FirmwarePackage(FirmwareMeta info, byte[] data) {
        this.firmware = info;
        this.data = data;
    }

    public final FirmwareMeta firmware;
    public byte[] data;

    public static final class FirmwareMeta {
        public FirmwareMeta(GtModel model, int hint, String version, String hardwareVersion, String description, File file) {
            this.model = model;
            this.hint = hint;
            this.version = version;
            // Null hardware and description become empty strings. Version is stored as given, and
            // equals calls version.equals on it, so a null version makes equals throw.
            this.hardware = hardwareVersion != null ? hardwareVersion : "";
            this.description = description != null ? description : "";
            this.file = file;
        }

        public File file;

        public final GtModel model;
        public final int hint;
        public final String version;
        public final String hardware;
        public final String description;

        public static FirmwareMeta parse(JSONObject obj) {
            final GtModel model = GtModel.fromName(obj.optString("model", ""));
            // The hint key is an index into EnumTables.table(4); an index outside that table
            // throws ArrayIndexOutOfBoundsException.
            final int hint = EnumTables.table(4)[obj.optInt("hint", 0)];

            String version = obj.optString("version", "");
            String hardwareVer = obj.optString("hardware", "");
            String desc = obj.optString("description", "");
            String filePath = obj.optString("file", "");

            // the checksum entry is read but not used
            obj.optString("checksum", "");

            return new FirmwareMeta(model, hint, version, hardwareVer, desc, new File(filePath));
        }

        /**
         * The identity check comes after the type check, so comparing with null returns false
         * rather than throwing.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof FirmwareMeta)) return false;
            FirmwareMeta meta = (FirmwareMeta) o;
            return this == o || this.model == meta.model && this.version.equals(meta.version) && Objects.equals(this.hardware, meta.hardware);
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.model, this.version, this.hardware);
        }

        @Override
        public String toString() {
            return "{" +
                    " model=" + model +
                    ", version=" + version +
                    ", hardware=" + hardware +
                    ", hint=" + hint +
                    ", desc=" + description +
                    ", file=" + file +
                    ", patch=null" +
                    '}';
        }
    }
}
