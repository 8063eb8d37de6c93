/*
 * Holds vendor data for a device: up to eight vendor strings indexed by id, an optional VendorInfo
 * with source, vendor, product and version numbers, and a timestamp. It can be copied and sent
 * through a Parcel, where the Parcel constructor must read fields in the order writeToParcel
 * writes them.
 */
package ble;

import android.os.Parcel;
import android.os.Parcelable;

import app.pedometer.AddressConverter;

/**
 * Класс с информацией об устройстве.
 */
public final class DeviceInfo implements Parcelable {
	
	public void setString(int id, byte[] value) {
		// Empty input leaves the slot unchanged; ids outside 0 to 7 are ignored after the bytes
		// are converted.
		if (value.length == 0) {
			return;
		}
		final String str = AddressConverter.bytesToString(0, -1, value);
		if (id >= 0 && id < vendorStrings.length) {
			vendorStrings[id] = str;
		}
	}
	
	public static final class VendorInfo {
		public final int source;
		public final int vid;
		public final int pid;
		public final int version;
		public VendorInfo(int source, int vid, int pid, int version) {
			this.source = source;
			this.vid = vid;
			this.pid = pid;
			this.version = version;
		}
		public VendorInfo(VendorInfo source) {
			this.source = source.source;
			this.vid = source.vid;
			this.pid = source.pid;
			this.version = source.version;
		}
		@Override
		public String toString() {
			// Every number except source prints in hex, so vid 4660 appears as vid=0x1234.
			return super.toString() + " [vid_src=" + source +
					",vid=0x" + Integer.toHexString(vid) +
					",pid=0x" + Integer.toHexString(pid) +
					",ver=0x" + Integer.toHexString(version) + "]";
		}
	}
	public final String[] vendorStrings = new String[8];	
	public VendorInfo vendorId;
	public long timestamp;

	public DeviceInfo() {
	}

	public DeviceInfo(DeviceInfo other) {
		// String references are shared, while VendorInfo is copied into a new object.
		System.arraycopy(other.vendorStrings, 0, vendorStrings, 0, vendorStrings.length);
		vendorId = (other.vendorId  == null)? null : new VendorInfo(other.vendorId);
		timestamp = other.timestamp;
	}


	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringArray(vendorStrings);
		// Presence flag: 1 means four ints follow in the order source, vid, pid, version.
		dest.writeInt((vendorId == null)? 0 : 1);
		if (vendorId != null) {
			dest.writeInt(vendorId.source);
			dest.writeInt(vendorId.vid);
			dest.writeInt(vendorId.pid);
			dest.writeInt(vendorId.version);
		}
		dest.writeLong(timestamp);
	}
	
	
	
	public DeviceInfo(Parcel source) {
		// readStringArray fills the existing eight-slot array and throws if the parcel holds a
		// different length.
		source.readStringArray(vendorStrings);
		if (1 == source.readInt()) {
			final int vendorSource = source.readInt();
			final int vendor = source.readInt();
			final int product = source.readInt();
			final int version = source.readInt();
			this.vendorId = new VendorInfo(vendorSource, vendor, product, version);
		}
		timestamp = source.readLong();
	}
	
	public static final Parcelable.Creator<DeviceInfo> CREATOR = new Parcelable.Creator<DeviceInfo>() {
		@Override
		public DeviceInfo createFromParcel(Parcel source) {
			return new DeviceInfo(source);
		}

		@Override
		public DeviceInfo[] newArray(int size) {
			return new DeviceInfo[size];
		}
	};
	
}
