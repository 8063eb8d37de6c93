package app.location;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.pelvador.service.IGotUService;

import log.Logger;

import java.util.HashMap;

public final class LocationHelper implements android.location.LocationListener, GpsStatus.Listener {
    public static final int NO_VALUE = 0;

    public final LocationManager locationManager;
    public LocationListener listener;
    public Handler handler;
    // pending timeout tasks, keyed by provider name
    public final HashMap timeoutTasks = new HashMap();
    public final GpsStatusHolder gpsStatus = new GpsStatusHolder();

    public static abstract class LocationListener implements android.location.LocationListener {
        @Override // android.location.LocationListener
        public abstract void onLocationChanged(Location location);

        @Override // android.location.LocationListener
        public final void onProviderDisabled(String str) {
        }

        @Override // android.location.LocationListener
        public final void onProviderEnabled(String str) {
        }

        @Override // android.location.LocationListener
        public final void onStatusChanged(String str, int i, Bundle bundle) {
        }
    }

    public LocationHelper(Context context) {
        this.locationManager = (LocationManager) context.getSystemService("location");
    }

    public final void removeGpsUpdates() {
        HashMap hashMap = this.timeoutTasks;
        LocationTimeoutTask locationTimeoutTask;
        boolean removed;
        if (hashMap.containsKey("gps")) {
            locationTimeoutTask = (LocationTimeoutTask) hashMap.get("gps");
            hashMap.remove("gps");
            removed = true;
        } else {
            locationTimeoutTask = null;
            removed = false;
        }
        if (removed) {
            if (hashMap.size() == 0) {
                this.locationManager.removeUpdates(this);
            }
            "gps".equals("gps");
            if (locationTimeoutTask != null) {
                locationTimeoutTask.handler.removeCallbacks(locationTimeoutTask, locationTimeoutTask.provider);
            }
        }
    }

    @Override // android.location.GpsStatus.Listener
    public final void onGpsStatusChanged(int i) {
        GpsStatusHolder gpsStatusHolder = this.gpsStatus;
        // Only a satellite event (4) reads the status, as the platform refuses GpsStatus to apps
        // targeting S and later, where that event never comes.
        GpsStatus status = i == 4
                ? this.locationManager.getGpsStatus(gpsStatusHolder.gpsStatus) : gpsStatusHolder.gpsStatus;
        if (status != null) {
            synchronized (status) {
            }
        }
        gpsStatusHolder.gpsStatus = status;
        if (i != 3) {
            if (i == 4) {
                for (GpsSatellite gpsSatellite : status.getSatellites()) {
                    gpsSatellite.usedInFix();
                }
            }
        } else {
            gpsStatusHolder.getClass();
        }
        if (this.listener != null) {
            int unused = IGotUService.DEBUG_TAG_ID;
            Logger.debug("onGpsStatusChanged", "IGotUService");
        }
    }

    @Override // android.location.LocationListener
    public final void onLocationChanged(Location location) {
        if (location != null) {
            String provider = location.getProvider();
            if ("gps".equals(provider)) {
                GpsStatusHolder gpsStatusHolder = this.gpsStatus;
                gpsStatusHolder.getClass();
                gpsStatusHolder.getClass();
                SystemClock.elapsedRealtime();
                gpsStatusHolder.getClass();
            }
            LocationListener locationListener = this.listener;
            if (locationListener != null) {
                locationListener.onLocationChanged(location);
            }
            LocationTimeoutTask locationTimeoutTask = (LocationTimeoutTask) this.timeoutTasks.get(provider);
            if (locationTimeoutTask != null) {
                int i = locationTimeoutTask.remainingTime;
                locationTimeoutTask.remainingTime = i;
                Handler handler = locationTimeoutTask.handler;
                String token = locationTimeoutTask.provider;
                // restart the timeout for this provider
                handler.removeCallbacks(locationTimeoutTask, token);
                if (i < 0) {
                    i = 0;
                }
                handler.postAtTime(locationTimeoutTask, token, SystemClock.uptimeMillis() + ((long) i));
            }
        }
    }

    @Override // android.location.LocationListener
    public final void onProviderDisabled(String str) {
        if ("gps".equals(str)) {
            this.gpsStatus.getClass();
            onGpsStatusChanged(2);
        }
        LocationListener locationListener = this.listener;
        if (locationListener != null) {
            locationListener.getClass();
        }
    }

    @Override // android.location.LocationListener
    public final void onProviderEnabled(String str) {
        LocationListener locationListener = this.listener;
        if (locationListener != null) {
            locationListener.getClass();
        }
    }

    @Override // android.location.LocationListener
    public final void onStatusChanged(String str, int i, Bundle bundle) {
        if ("gps".equals(str) && i == 1) {
            GpsStatusHolder gpsStatusHolder = this.gpsStatus;
            gpsStatusHolder.getClass();
            gpsStatusHolder.getClass();
            onGpsStatusChanged(4);
        }
    }

    public final class LocationTimeoutTask implements Runnable {
        public final Handler handler;
        public final String provider;
        public int remainingTime;

        @Override // java.lang.Runnable
        public final void run() {
            int unused = LocationHelper.NO_VALUE;
            Logger.warn("location timeout! provider = " + this.provider, "");
            LocationListener locationListener = LocationHelper.this.listener;
            if (locationListener != null) {
                IGotUService.ServiceLocationListener serviceListener = (IGotUService.ServiceLocationListener) locationListener;
                int unused2 = IGotUService.DEBUG_TAG_ID;
                Logger.debug("onLocationTimeout", "IGotUService");
                // The service only logs the timeout; a later fix re-arms this task.
                serviceListener.service.getClass();
            }
        }

        public LocationTimeoutTask(Handler handler) {
            this.handler = handler;
            this.provider = LocationManager.GPS_PROVIDER;
        }
    }
}
