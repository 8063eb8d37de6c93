package telephony;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import sdk.App;

/**
 * Listens to the call state for the monitor (listen/permissionRequested) and reports each
 * change as call type 10 ringing, 11 answered, 12 ended; looks up a caller's contact name.
 */
public final class ContactNameLookup {
    public final MonitorContext context;
    public boolean permissionRequested;
    public final PhoneStateListener listener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            int type = state == TelephonyManager.CALL_STATE_RINGING ? 10
                    : state == TelephonyManager.CALL_STATE_OFFHOOK ? 11 : 12;
            context.onReceived(type, phoneNumber, null);
        }
    };

    public ContactNameLookup(MonitorContext context) {
        this.context = context;
    }

    /** The contact's display name for the number, or null (unknown, or no READ_CONTACTS). */
    public static String lookupContactName(String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor cursor = App.context.getContentResolver().query(uri,
                new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (SecurityException e) {
            return null;
        }
    }
}
