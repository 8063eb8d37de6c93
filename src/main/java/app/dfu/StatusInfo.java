/*
 * Status event delivered to a StatusCallback. The boolean constructor sets state 1 for a start and
 * 0 for a stop, while the list constructor sets state 2, which DownloadRole uses for errors. task
 * only chooses how toString labels time; DownloadRole always passes 0.
 */
package app.dfu;

import java.util.ArrayList;
import java.util.Locale;

public final class StatusInfo {
    public StatusInfo(int code, int state, boolean updating) {
        this.task = state;
        this.state = updating ? 1 : 0;
        this.status = code;
    }

    public StatusInfo(ArrayList list, int code, int state) {
        this.task = state;
        this.state = 2;
        this.status = code;
        this.list = list;
    }

    public final int state;
    public final int status;
    public int totalRecords;
    public long time;

    public ArrayList list;

    public final int task;

    @Override
    public String toString() {
        switch (task) {
            case 0:
                return String.format(Locale.US, "{state=%d, status=%d, totalRecords=%d, time0=%d}", state, status, totalRecords, time);

            default:
                return String.format(Locale.US, "{state=%d, status=%d, totalRecords=%d, dbTime=%d}", state, status, totalRecords, time);
        }
    }
}
