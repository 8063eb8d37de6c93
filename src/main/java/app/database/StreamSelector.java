/*
 * Function whose fixed kind picks what to extract. Kind 0 streams a WaypointGroup's waypoints.
 * Kind 1 streams a Track's waypoints. Any other kind returns a Target's btAddr unchanged. Input of
 * the wrong type fails the cast.
 */
package app.database;

import app.dralania.DeviceSettings;

import java.util.function.Function;

public final class StreamSelector implements Function {

    public StreamSelector(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object x0) {
        Object x;
        switch (this.kind) {
            case 0:
                x = ((Waypoint.WaypointGroup) x0).waypoints.stream();
                break;
            case 1:
                x = ((Track) x0).getWaypoints().stream();
                break;
            default:
                x = ((DeviceSettings.Target) x0).btAddr;
                break;
        }
        return x;
    }

    public final int kind;
}
