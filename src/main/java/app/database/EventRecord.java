/*
 * Builds a row for the events table from a description and the moment the object was created. The
 * row is linked to a device through devRowId, so events are deleted or re-keyed along with their
 * device row. Every row written has what fixed at 3 and value at 0.
 */
package app.database;

import android.content.ContentValues;

public final class EventRecord {

    public static final String[] CREATE_SQL = {
            "CREATE TABLE IF NOT EXISTS events (" +
                "_id INTEGER PRIMARY KEY," +
                "devRowID INTEGER," +
                "time INTEGER," +
                "what INTEGER," +
                "value INTEGER," +
                "description TEXT," +
                "FOREIGN KEY (devRowID) REFERENCES devices (_id) ON DELETE CASCADE ON UPDATE CASCADE)",

            "CREATE INDEX idx_events ON events(devRowID,what)"
    };

    public final long time;
    public final String description;

    public long id;
    public long devRowId;

    public EventRecord(String aDescr) {
        description = aDescr;
        // The timestamp is taken when the record is built, not when it is written, and cannot
        // change afterwards.
        time = System.currentTimeMillis();
    }

    public final ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // _id is left out while id is zero or less, so SQLite assigns it on insert.
        if (id > 0)
            values.put("_id", id);
        values.put("devRowID", devRowId);
        values.put("time", time);
        values.put("what", 3);
        values.put("value", 0L);
        values.put("description", description != null ? description : "");
        return values;
    }

    @Override
    public final String toString() {
        return "{id=" + id + ", devRowID=" + devRowId + ", time="
                + time + ", what=" + 3 + ", value=" + 0
                + ", desc=" + (description != null ? description : "")
                + '}';
    }

}
