package dalvovia.com.spokeomobile.util;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dalvovia.com.spokeomobile.data.model.Contact;

/**
 * Reads the device's contacts: photos, and the lookup key of the device contact behind each
 * phone number.
 */
public class ContactsUtils {

    private static final String TAG = "ContactsUtils";

    public static final String[] VERSION_PROJECTION = {ContactsContract.RawContacts.VERSION};

    /**
     * True once loadLookupKeys has read the device's numbers; logging out clears it so the next
     * sync reads them again.
     */
    public static boolean lookupKeysLoaded = false;

    // last ten digits of a device number -> lookup key of its device contact
    private static final Map<String, String> lookupKeys = new HashMap<>();

    public static void loadLookupKeys(Context context) {
        if (lookupKeysLoaded || !DeviceIdUtils.isPermissionGranted(context, Manifest.permission.READ_CONTACTS)) {
            return;
        }
        lookupKeys.clear();
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY},
                null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            int numberColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int lookupColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY);
            while (cursor.moveToNext()) {
                String number = cursor.getString(numberColumn);
                String lookupKey = cursor.getString(lookupColumn);
                if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(lookupKey)) {
                    lookupKeys.put(PhoneFormatUtils.lastTenDigits(number), lookupKey);
                }
            }
            lookupKeysLoaded = true;
        } finally {
            cursor.close();
        }
    }

    public static Uri contactUri(String contactId) {
        return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);
    }

    public static boolean hasContactPhoto(Uri contactUri, Context context) {
        InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
        if (stream == null) {
            return false;
        }
        try {
            stream.close();
        } catch (IOException e) {
            Log.w(TAG, e);
        }
        return true;
    }

    /**
     * The contact's own photo URI (its stored avatar), or null when it has none.
     */
    public static Uri getPhotoUri(Contact contact) {
        return TextUtils.isEmpty(contact.getAvatarUri()) ? null : Uri.parse(contact.getAvatarUri());
    }

    public static Bitmap loadContactPhoto(String contactId, Context context) {
        InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri(contactId));
        if (stream == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(stream);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                Log.w(TAG, e);
            }
        }
    }

    /**
     * Joins the lookup keys of the device contacts holding the given numbers onto lookupKey (null
     * starts a new key), in the ':'-separated form ContactsContract.Contacts.CONTENT_MULTI_VCARD_URI
     * takes. Numbers without a device contact add nothing.
     */
    public static String buildLookupKey(String lookupKey, List<String> numbers, Context context) {
        loadLookupKeys(context);
        StringBuilder builder = new StringBuilder(lookupKey == null ? "" : lookupKey);
        for (String number : numbers) {
            String key = lookupKeys.get(PhoneFormatUtils.lastTenDigits(number));
            if (key != null) {
                if (builder.length() > 0) {
                    builder.append(':');
                }
                builder.append(key);
            }
        }
        return builder.toString();
    }
}
