/*
 * Installs Robolectric content providers under the call log and contacts authorities, backed by a
 * public rows list, so app code querying through the ContentResolver reads those rows. callLog and
 * contacts each set up a provider, copy the given rows in and return it. A test can add rows
 * later, and the next query sees them because every query builds a new cursor. Writes are not
 * supported: insert returns null and delete and update report zero rows.
 */
package dalvovia.com.spokeomobile.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's call log and contacts providers as a test fills them: rows given by the test,
 * answered through the real ContentResolver to whatever the app queries.
 */
public final class DeviceProviders {

  private DeviceProviders() {
  }

  /** The call log provider; each row is {number, type ("1" in, "2" out, "3" missed), date millis}. */
  public static CallLogProvider callLog(Object[]... calls) {
    // setupContentProvider creates the provider and registers it under the call log authority, so
    // the app's queries reach it.
    CallLogProvider provider = Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
    for (Object[] call : calls) {
      provider.rows.add(call);
    }
    return provider;
  }

  /** The contacts provider; each row is {contact id, display name, number}. */
  public static ContactsProvider contacts(Object[]... phones) {
    ContactsProvider provider = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    for (Object[] phone : phones) {
      provider.rows.add(phone);
    }
    return provider;
  }

  /** Rows the provider answers from, also while the app runs. */
  public abstract static class RowsProvider extends ContentProvider {
    public final List<Object[]> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
      // Reports successful creation, as there is nothing to load.
      return true;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      return 0;
    }
  }

  public static class CallLogProvider extends RowsProvider {
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      // The call log columns this provider answers, some of them filled with fixed values below.
      MatrixCursor cursor = new MatrixCursor(new String[] {CallLog.Calls._ID, CallLog.Calls.NUMBER,
          CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.CACHED_NUMBER_TYPE, CallLog.Calls.CACHED_NAME});
      List<Object[]> sorted = new ArrayList<>(rows);
      // Newest first by date. Each date must be a boxed Long, so any other type fails the cast.
      sorted.sort((a, b) -> Long.compare((Long) b[2], (Long) a[2]));
      // _ID counts from 1 in sorted order, so ids shift when a newer row is added.
      int id = 1;
      for (Object[] row : sorted) {
        // Every row gets the cached number type "2" and a null cached name.
        cursor.addRow(new Object[] {id++, row[0], row[1], row[2], "2", null});
      }
      return cursor;
    }
  }

  public static class ContactsProvider extends RowsProvider {
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      // With no projection, only the contact id column is returned.
      String[] columns = projection != null ? projection : new String[] {ContactsContract.CommonDataKinds.Phone.CONTACT_ID};
      MatrixCursor cursor = new MatrixCursor(columns);
      // Only the phone content URI gets rows; any other URI gets an empty cursor with the
      // requested columns.
      if (!uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
        return cursor;
      }
      for (Object[] row : rows) {
        Object[] values = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
          switch (columns[i]) {
            case ContactsContract.CommonDataKinds.Phone.CONTACT_ID: values[i] = row[0]; break;
            case ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME: values[i] = row[1]; break;
            case ContactsContract.CommonDataKinds.Phone.NUMBER: values[i] = row[2]; break;
            // Every phone is reported as mobile, and any column not listed is null.
            case ContactsContract.CommonDataKinds.Phone.TYPE: values[i] = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE; break;
            default: values[i] = null;
          }
        }
        cursor.addRow(values);
      }
      return cursor;
    }
  }
}
