/*
 * Opens the app's SQLite database at schema version 2 with foreign keys and write-ahead logging
 * on. A new file gets the statements from the CREATE_SQL arrays of DeviceRecord, Waypoint and
 * EventRecord. An existing version 1 file gets one Waypoint migration statement.
 */
package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.database.DeviceRecord;
import app.database.EventRecord;
import app.database.Waypoint;
import app.receiver.LogHolder;
import log.Logger;

public final class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) {
        // Uses the application context. The file name and version 2 are fixed here, so raising the
        // version makes onUpgrade run for existing files.
        super(context.getApplicationContext(), "gtlogger.db", null, 2);
    }

    @Override
    public final void onConfigure(SQLiteDatabase db) {
        // These are set in onConfigure so they apply on every open, before any create or upgrade
        // work.
        db.setForeignKeyConstraintsEnabled(true);
        db.enableWriteAheadLogging();
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        String[][] schemas = { DeviceRecord.CREATE_SQL, Waypoint.CREATE_SQL, EventRecord.CREATE_SQL };
        // Statements run in array order: all DeviceRecord statements, then Waypoint, then
        // EventRecord.
        for (String[] statements : schemas) {
            int count = statements.length;
            for (int k = 0; k < count; k++)
                db.execSQL(statements[k]);
        }
    }

    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogHolder.log.log(Logger.Level.DEBUG, "GtDbManager", "onDowngrade, ver=%d->%d", new Object[] { Integer.valueOf(oldVersion), Integer.valueOf(newVersion) });
        // After logging, defers to the platform default, which rejects downgrades by throwing.
        super.onDowngrade(db, oldVersion, newVersion);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogHolder.log.log(Logger.Level.DEBUG, "GtDbManager", "onUpgrade, ver=%d->%d", new Object[] { Integer.valueOf(oldVersion), Integer.valueOf(newVersion) });
        // Only the exact 1-to-2 step is migrated; any other version pair leaves the schema
        // unchanged.
        if (oldVersion == 1 && newVersion == 2)
            db.execSQL(Waypoint.MIGRATION_SQL[0]);
    }
}
