package app.dfu;

import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.security.InvalidParameterException;

import app.zaldeza.AnchorStore;
import sdk.App;

public final class FirmwareCache implements Closeable {
    public AnchorStore entries;
    public final File file;

    /**
     * Returns <filesDir>/cache/<str>.dat when z10 is true and .json otherwise, creating the
     * directory if needed.
     */
    public static File cacheFile(String str, boolean z10) {
        App.instance.ensureInitialized();
        File cache = new File(App.context.getFilesDir(), "cache");
        String str2 = z10 ? ".dat" : ".json";
        cache.mkdirs();
        return new File(cache, str + str2);
    }

    public FirmwareCache(int i10, String str) {
        // An empty name or a non-positive count throws; i10 is not stored beyond this check.
        if (TextUtils.isEmpty(str) || i10 <= 0) {
            throw new InvalidParameterException();
        }
        this.file = cacheFile(str, true);
    }

    /**
     * Removes both the .dat and .json files for a device name; a failed delete is only logged.
     */
    public static void deleteCache(String str) {
        File fileCacheFile = cacheFile(str, true);
        File fileCacheFile2 = cacheFile(str, false);
        if (fileCacheFile.exists() && !fileCacheFile.delete()) {
            App.logger.warning("Failed to Delete cache file=" + fileCacheFile.getName(), "GtCache");
        }
        if (fileCacheFile2.exists() && !fileCacheFile2.delete()) {
            App.logger.warning("Failed to Delete cache file=" + fileCacheFile2.getName(), "GtCache");
        }
    }

    @Override
    public final void close() {
        // Entries are saved only if they were loaded, because loading is lazy.
        AnchorStore anchorStore = this.entries;
        if (anchorStore != null) {
            anchorStore.saveToFile();
        }
    }

    /**
     * The store is loaded the first time this is called; a null entry comes back as an empty
     * array, and an out-of-range index throws.
     */
    public final byte[] readEntry(int i10) {
        if (this.entries == null) {
            AnchorStore anchorStore = new AnchorStore(this);
            anchorStore.loadFromFile();
            this.entries = anchorStore;
        }
        byte[] bArr = this.entries.entries[i10].anchorData;
        return bArr != null ? bArr : new byte[0];
    }
}
