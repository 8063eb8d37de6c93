package app.dfu;

import android.content.Context;
import android.content.res.AssetManager;
import app.pedometer.AddressConverter;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Loads firmware packages from Android assets, with caching.
 */
public final class AssetProfileLoader {
    /**
     * Keyed by the metadata object, so lookups depend on its equals and hashCode.
     */
    public final HashMap cache = new HashMap();

    /**
     * Loads a firmware package from assets or returns cached copy.
     *
     * @param context  the Android context for accessing assets
     * @param metadata the firmware metadata with asset path
     * @return loaded firmware package, or null on failure
     */
    public FirmwarePackage loadProfile(Context context,
                                       FirmwarePackage.FirmwareMeta metadata) {
        HashMap entries = cache;
        FirmwarePackage cached = (FirmwarePackage) entries.get(metadata);

        // An entry whose data is null is treated as a miss and loaded again.
        if (cached != null && cached.data != null) {
            return cached;
        }

        String assetPrefix = "/android_asset/";
        String assetPath = metadata.file.getPath();
        // Only paths under the asset prefix are loaded; any other path returns null without being
        // cached.
        if (assetPath.startsWith(assetPrefix)) {
            AssetManager manager = context.getAssets();
            // AssetManager expects a path relative to the assets root, so the prefix is removed.
            String relativePath = assetPath.substring(assetPrefix.length());
            try {
                InputStream stream = manager.open(relativePath);
                try (InputStream closeable = stream) {
                    cached = new FirmwarePackage(metadata, null);
                    cached.data = AddressConverter.readStreamFully(closeable);
                    // Cached only after the whole stream has been read, so a failed read leaves no
                    // entry behind.
                    entries.put(metadata, cached);
                    return cached;
                }
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }
}
