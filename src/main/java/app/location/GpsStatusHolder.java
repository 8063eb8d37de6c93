package app.location;

import android.location.GpsStatus;

public final class GpsStatusHolder {
    public GpsStatus gpsStatus;
}
