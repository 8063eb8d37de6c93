/*
 * Immutable position fix holding an epoch time, coordinates and the elapsedRealtime at which the
 * object was created.
 */
package app.zaldeza;

import android.os.SystemClock;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class GpsPoint
{
	public static final int DEFAULT_FLAGS = 0;
	public static final long ONE_MINUTE_MILLIS;
	/**
	 * Taken from the monotonic boot clock, so it does not jump when the wall clock is changed.
	 */
	public final long createdAtRealtime;
	public final long time;
	public final double latitude;
	public final double longitude;

	static
	{
		ONE_MINUTE_MILLIS = TimeUnit.MINUTES.toMillis(1L);
	}

	public GpsPoint(long time, double latitude, double longitude)
	{
		createdAtRealtime = SystemClock.elapsedRealtime();
		this.time = time;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public final String toString()
	{
		return "{time=" + new Date(time) + ", latitude=" + latitude + ", longitude=" + longitude + "}";
	}
}
