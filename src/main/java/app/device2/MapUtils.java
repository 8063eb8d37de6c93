/*
 * Static map helpers: a Play Services availability check, conversion of a screen point to a map
 * coordinate, and a fine-location permission check.
 */
package app.device2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Point;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

/**
 * 지도 관련 유틸리티.
 */
public final class MapUtils {

	/**
	 * Google Play Services 사용 가능 여부 확인.
	 *
	 * @param activity 현재 Activity
	 * @return Play Services 사용 가능하면 true
	 */
	public static boolean isPlayServicesAvailable(Activity activity) {
		// 0 is the success status, so any other status gives false.
		return com.google.android.gms.common.GooglePlayServicesUtilLight.isGooglePlayServicesAvailable(activity, 12451000) == 0;
	}

	public static LatLng toLatLng(Point point, GoogleMap projection) {
		// Without a map there is no projection, so callers must handle a null result.
		if (projection == null) {
			return null;
		}
		Projection projectionHandle = projection.getProjection();
		// Uses the current camera projection, so the same screen point gives a different LatLng
		// after the map pans or zooms.
		return projectionHandle.fromScreenLocation(point);
	}

	@TargetApi(23)
	public static boolean hasFineLocationPermission(Activity activity) {
		// ContextCompat performs the check on every API level; @TargetApi only silences lint.
		String permission = "android.permission.ACCESS_FINE_LOCATION";
		return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
	}
}
