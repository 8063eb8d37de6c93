/*
 * Rebuilds a GoogleMapOptions from a Parcel through SafeParcelReader. createFromParcel reads a
 * header that yields the object's end position, then loops over tagged fields until the parcel
 * reaches it. Each recognised field is stored in a local and every other field is skipped. Fields
 * absent from the parcel keep their defaults: -1 for each byte, 0 for the int and null for the
 * objects. The locals are then passed to the GoogleMapOptions constructor in field-id order.
 */
package app.maps;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

import parcel.SafeParcelReader;

public final class MapOptionsCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        // The returned position bounds the loop below and is passed to ensureEnd afterwards.
        int iValidateObjectHeader = SafeParcelReader.validateObjectHeader(parcel);
        Float fReadFloatObject = null;
        Float fReadFloatObject2 = null;
        CameraPosition cameraPositionReadParcelable = null;
        LatLngBounds latLngBoundsReadParcelable = null;
        byte b = -1;
        byte b2 = -1;
        int i = 0;
        byte b4 = -1;
        byte b5 = -1;
        byte b6 = -1;
        byte b7 = -1;
        byte b8 = -1;
        byte b9 = -1;
        byte b10 = -1;
        byte b11 = -1;
        byte b12 = -1;
        byte b13 = -1;
        while (parcel.dataPosition() < iValidateObjectHeader) {
            int iReadInt = parcel.readInt();
            // Only the low 16 bits of each header choose the field, while the whole header goes to
            // the reader. For example, a header whose low 16 bits are 4 reads an int into i. Id 13
            // and any id outside 2 to 19 fall to the default branch.
            switch (65535 & iReadInt) {
                case 2:
                    b = SafeParcelReader.readByte(parcel, iReadInt);
                    break;
                case 3:
                    b2 = SafeParcelReader.readByte(parcel, iReadInt);
                    break;
                case 4:
                    i = SafeParcelReader.readInt(parcel, iReadInt);
                    break;
                case 5:
                    cameraPositionReadParcelable = SafeParcelReader.readParcelable(parcel, iReadInt, CameraPosition.CREATOR);
                    break;
                case 6:
                    b4 = SafeParcelReader.readByte(parcel, iReadInt);
                    break;
                case 7:
                    b5 = SafeParcelReader.readByte(parcel, iReadInt);
                    break;
                case 8:
                    b6 = SafeParcelReader.readByte(parcel, iReadInt);
                    break;
                case 9:
                    b7 = SafeParcelReader.readByte(parcel, iReadInt);
                    break;
                case 10:
                    b8 = SafeParcelReader.readByte(parcel, iReadInt);
                    break;
                case 11:
                    b9 = SafeParcelReader.readByte(parcel, iReadInt);
                    break;
                case 12:
                    b10 = SafeParcelReader.readByte(parcel, iReadInt);
                    break;
                case 14:
                    b11 = SafeParcelReader.readByte(parcel, iReadInt);
                    break;
                case 15:
                    b12 = SafeParcelReader.readByte(parcel, iReadInt);
                    break;
                case 16:
                    fReadFloatObject = SafeParcelReader.readFloatObject(parcel, iReadInt);
                    break;
                case 17:
                    fReadFloatObject2 = SafeParcelReader.readFloatObject(parcel, iReadInt);
                    break;
                case 18:
                    latLngBoundsReadParcelable = SafeParcelReader.readParcelable(parcel, iReadInt, LatLngBounds.CREATOR);
                    break;
                case 19:
                    b13 = SafeParcelReader.readByte(parcel, iReadInt);
                    break;
                default:
                    // Skipped fields are not kept anywhere, so their contents never reach the
                    // result.
                    SafeParcelReader.skipUnknownField(parcel, iReadInt);
                    break;
            }
        }
        SafeParcelReader.ensureEnd(parcel, iValidateObjectHeader);
        // Arguments follow field ids 2 to 19 without 13: bytes 2 and 3, int 4, camera position 5,
        // bytes 6 to 12, 14 and 15, floats 16 and 17, bounds 18, byte 19.
        return new GoogleMapOptions(b, b2, i, cameraPositionReadParcelable, b4, b5, b6, b7, b8, b9, b10, b11, b12, fReadFloatObject, fReadFloatObject2, latLngBoundsReadParcelable, b13);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        return new GoogleMapOptions[i];
    }
}
