/*
 * Process-wide holder that lazily builds one DatabaseHelper and hands out its writable database.
 * getDatabase runs the synchronized ensureHelper first. On any exception, it logs and returns
 * null, so callers must handle null.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import log.Logger;
import database.DatabaseHelper;
import sdk.App;

public final class GtDbManager {
    public static final GtDbManager instance = new GtDbManager();

    public DatabaseHelper dbHelper;

    public final synchronized void ensureHelper() {
        // The app is initialized before App.context is read, so the helper never gets a context
        // from an uninitialized app.
        App.instance.ensureInitialized();
        Context applicationContext = App.context;
        if (this.dbHelper == null) {
            this.dbHelper = new DatabaseHelper(applicationContext);
        }
    }

    public GtDbManager() {
    }

    public final SQLiteDatabase getDatabase() {
        try {
            ensureHelper();
            return this.dbHelper.getWritableDatabase();
        } catch (Exception e) {
            Logger.error("GtDbManager", "getWritableDatabase failed!", e);
            return null;
        }
    }
}
