/*
 * File helpers of the export and import jobs: recursive delete, making and emptying folders, and
 * closing streams, cursors and statements without throwing.
 */
package files;

import java.io.Closeable;
import java.io.File;

public final class FileUtil {

    // A folder is emptied first, since only an empty folder can be deleted.
    public static void delete(File file) {
        if (file == null) return;
        clearFolder(file);
        file.delete();
    }

    public static void ensureDirectory(File dir) {
        if (!dir.isDirectory()) dir.mkdirs();
    }

    // Deletes everything inside dir and keeps dir itself.
    public static void clearFolder(File dir) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            delete(child);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}
