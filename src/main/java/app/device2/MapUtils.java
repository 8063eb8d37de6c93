package app.device2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Point;
import android.os.RemoteException;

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
		return com.google.android.gms.common.GooglePlayServicesUtilLight.isGooglePlayServicesAvailable(activity, 12451000) == 0;
	}

	public static LatLng toLatLng(Point point, p1.b_2 projection) {
		if (projection == null) {
			return null;
		}
		androidx.lifecycle.m projectionHandle = projection.d();
		try {
			return ((q1.d_2) projectionHandle.b).J(new k1.d_2<>(point));
		} catch (RemoteException e) {
			throw new v0.c_2(e);
		}
	}

	@TargetApi(23)
	public static boolean hasFineLocationPermission(Activity activity) {
		String permission = "android.permission.ACCESS_FINE_LOCATION";
		return a.a_2.o(activity, permission) == 0;
	}
}
