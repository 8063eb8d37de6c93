/*
 * Rebuilds a Status from a SafeParcelable-format parcel. It reads the object header to get the end
 * offset, then loops over tagged fields up to that offset, keeping the code, message and pending
 * intent and skipping any field id it does not know.
 */
package api.status;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StatusCreator implements Parcelable.Creator {

   @Override
   public final Object createFromParcel(Parcel parcel) {
      int end = SafeParcelReader.validateObjectHeader(parcel);
      int versionCode = 0;
      PendingIntent pendingIntent = null;
      String statusMessage = null;
      int statusCode = 0;

      // Each reader call consumes its field's payload, so the position advances on every pass
      // until it reaches end.
      while(parcel.dataPosition() < end) {
         int header = parcel.readInt();
         // the low 16 bits of the header hold the field id
         switch('\uffff' & header) {
         case 1:
            statusCode = SafeParcelReader.readInt(parcel, header);
            break;
         case 2:
            statusMessage = SafeParcelReader.createString(parcel, header);
            break;
         case 3:
            pendingIntent = SafeParcelReader.createParcelable(parcel, header, PendingIntent.CREATOR);
            break;
         case 1000:
            // Read so the parcel position advances, but the value is not passed to Status.
            versionCode = SafeParcelReader.readInt(parcel, header);
            break;
         default:
            SafeParcelReader.skipUnknownField(parcel, header);
         }
      }

      // Throws if the position does not land exactly on end, so a truncated or overlong object is
      // rejected.
      SafeParcelReader.ensureAtEnd(parcel, end);
      return new Status(statusCode, statusMessage, pendingIntent);
   }

   @Override
   public final Object[] newArray(int size) {
      // A typed array, so callers that cast the result to Status[] work.
      return new Status[size];
   }
}
