/*
 * Describes a span of addresses by start and length, with value equality and a Parcel round trip
 * in which writeToParcel writes start then length and the Parcel constructor reads them back in
 * that order.
 */
package app.support;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public final class FlashRegion implements Parcelable {

    public static final Parcelable.Creator<FlashRegion>
            CREATOR = new Parcelable.Creator<FlashRegion>() {
        @Override
        public FlashRegion createFromParcel(Parcel source) {
            return new FlashRegion(source);
        }

        @Override
        public FlashRegion[] newArray(int size) {
            return new FlashRegion[size];
        }
    };

    public int start; public int length;

    public FlashRegion() { }

    public FlashRegion(int i, int i2) {
        this.start = i;
        this.length = i2;
    }

    public FlashRegion(Parcel parcel) {
        this.start = parcel.readInt();
        this.length = parcel.readInt();
    }

    public final boolean equals(Object obj) {
        if (this == obj) return true;
        return (obj instanceof FlashRegion)
                && start==((FlashRegion) obj).start && length==((FlashRegion) obj).length;
    }

    public final boolean contains(int addr) {
        // Half-open: start 16 with length 8 covers 16 through 23, but not 24.
        return addr>=start && addr<start+length;
    }

    public final int hashCode() {
        // Built from the same two fields that equals compares, so equal regions hash alike.
        return (length*122)-start;
    }

    public final String toString() {
        return String.format(Locale.US, "{loc=%d, len=%d}", start, length);
    }

    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flag) {
        parcel.writeInt(start);
        parcel.writeInt(length);
    }
}
