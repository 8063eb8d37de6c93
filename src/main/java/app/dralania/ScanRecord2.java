package app.dralania;

import android.location.Location;

import com.pelvador.qbsdk.blekit.profile.client.zaldeza.GtModel;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import ble.DeviceProfiles;

import app.dfu.MemoryUsage;

import app.pedometer.AddressConverter;

import app.support.TimeZoneHelper;

public final class ScanRecord2 {
	
	public int flags;
	public long discTime;
	public final long address;
	public String aString;
	public long locTime;
	public double latitude;
	public double longitude;
	/**
	 * Defaults mark values as unset: rssi 127, NaN for position and temperature, and battery -1.
	 */
	public int rssi = 127;
	public GtModel model;
	public int battery;
	public int sensorIndex;
	public float temperature;
	public MemoryUsage memoryUsage;

	public ScanRecord2(long address) {
		this.latitude = Double.NaN;
		this.longitude = Double.NaN;
		this.battery = -1;
		this.temperature = Float.NaN;
		this.address = address;
	}

	/**
	 * The address string is built lazily and cached.
	 */
	public final String getAddress() {
		if (this.aString == null) {
			this.aString = AddressConverter.formatMacAddress(this.address);
		}
		
		return aString;
	}

	public final GtModel getModel() {
		if (this.model == null) {
			String address = this.getAddress();
			DeviceProfiles.lookupCache.getClass();
			// The model is looked up once and cached, even when no profile is found.
			DeviceProfiles.DeviceProfile profile = DeviceProfiles.findProfile(null, address);
			this.model = GtModel.fromMaDeviceType(profile != null ? profile.model : null);
		}
		
		return this.model;
	}

	public final String getModelId() {
		GtModel model = this.getModel();
		// The model code is padded to 4 digits and the address to 12 hex digits, for example
		// "0012-A1B2C3D4E5F6".
		return String.format(Locale.US, "%04d-%012X", model.code, this.address);
	}

	public final boolean hasLocation() {
		// A location counts only when both coordinates are set and the location time is non-zero.
		return !Double.isNaN(this.latitude) && !Double.isNaN(this.longitude) && this.locTime != 0L;
	}

	@Override
	public final String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("{flags=0x");
		builder.append(Integer.toHexString(this.flags));
		builder.append(", discTime=");
		TimeZone zone = TimeZoneHelper.UTC;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
		builder.append(format.format(this.discTime));
		builder.append(", btAddr=");
		builder.append(this.getAddress());
		builder.append(", locTime=");
		format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
		builder.append(format.format(this.locTime));
		builder.append(", latitude=");
		String latitudeText;
		if (Double.isNaN(this.latitude)) {
			latitudeText = "-";
		} else {
			latitudeText = Location.convert(this.latitude, 0);
		}

		builder.append(latitudeText);
		builder.append(", longitude=");
		String longitudeText;
		if (Double.isNaN(this.longitude)) {
			longitudeText = "-";
		} else {
			longitudeText = Location.convert(this.longitude, 0);
		}

		builder.append(longitudeText);
		
		builder.append(", rssi=");
		builder.append(this.rssi);
		
		builder.append(", battery=");
		builder.append(this.battery);
		
		builder.append(", temp=");
		builder.append(this.temperature);
		
		builder.append('}');
		return builder.toString();
	}
}
