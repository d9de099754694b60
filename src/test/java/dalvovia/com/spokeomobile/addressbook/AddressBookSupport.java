package dalvovia.com.spokeomobile.addressbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import dalvovia.com.spokeomobile.TestSupport;
import dalvovia.com.spokeomobile.contacts.DeviceProviders;
import dalvovia.com.spokeomobile.activity.contacts.ContactsActivity;
import dalvovia.com.spokeomobile.activity.contacts.service.ContactSyncService;
import dalvovia.com.spokeomobile.api.RestClient;
import dalvovia.com.spokeomobile.data.model.Contact;
import dalvovia.com.spokeomobile.data.model.ModelManager;

/**
 * Shared by the address book and updates tests: the device's contacts provider as a test fills it,
 * a signed-up user, the main screen, and the services it starts.
 */
public final class AddressBookSupport {

  private AddressBookSupport() {
  }

  /** The contacts provider; each row is {contact id, display name, number}, one row per number. */
  public static DeviceContacts deviceContacts(String[]... rows) {
    DeviceContacts provider = Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    for (String[] row : rows) {
      provider.rows.add(row);
    }
    return provider;
  }

  /** Answers the phone and email rows of the device's contacts (no emails, no photos). */
  public static class DeviceContacts extends DeviceProviders.RowsProvider {
    final List<String[]> rows = new ArrayList<>();

    /** A contact added on the device, as the contacts app does: the provider tells its observers. */
    public void add(String id, String name, String number) {
      rows.add(new String[] {id, name, number});
      getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
      MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[] {Phone.CONTACT_ID});
      if (!uri.equals(Phone.CONTENT_URI)) {
        return cursor;
      }
      for (String[] row : rows) {
        Object[] values = new Object[cursor.getColumnCount()];
        for (int i = 0; i < values.length; i++) {
          switch (cursor.getColumnName(i)) {
            case Phone.CONTACT_ID: values[i] = row[0]; break;
            case Phone.DISPLAY_NAME: values[i] = row[1]; break;
            case Phone.NUMBER: values[i] = row[2]; break;
            case Phone.TYPE: values[i] = Phone.TYPE_MOBILE; break;
            case Phone.LOOKUP_KEY: values[i] = "lookup-" + row[0]; break;
            default: values[i] = null;
          }
        }
        cursor.addRow(values);
      }
      return cursor;
    }
  }

  /** The call log provider; each row is {number, type ("1" in, "2" out, "3" missed), date millis}. */
  public static DeviceCallLog deviceCallLog(String[]... rows) {
    DeviceCallLog provider = Robolectric.setupContentProvider(DeviceCallLog.class, CallLog.AUTHORITY);
    for (String[] row : rows) {
      provider.rows.add(row);
    }
    return provider;
  }

  /** Answers the device's calls, newest first. */
  public static class DeviceCallLog extends DeviceContacts {
    /** A call the phone logs: the provider tells its observers. */
    public void add(String number, String type, long date) {
      rows.add(new String[] {number, type, String.valueOf(date)});
      getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
      MatrixCursor cursor = new MatrixCursor(new String[] {CallLog.Calls._ID, CallLog.Calls.NUMBER,
          CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.CACHED_NUMBER_TYPE, CallLog.Calls.CACHED_NAME});
      List<String[]> sorted = new ArrayList<>(rows);
      sorted.sort((a, b) -> Long.compare(Long.parseLong(b[2]), Long.parseLong(a[2])));
      int id = 1;
      for (String[] row : sorted) {
        cursor.addRow(new Object[] {id++, row[0], row[1], row[2], "2", null});
      }
      return cursor;
    }
  }

  /** A new account on the web service stand-in, signed in as the sign-up screen leaves it. */
  public static void signUp() {
    Application app = RuntimeEnvironment.getApplication();
    TestSupport.server();
    RestClient.getInstanceDefault(app);
    boolean[] done = {false};
    RestClient.signUp("user" + System.nanoTime() + "@example.com", "secret1", null, app, response -> {
      RestClient.getInstanceDefault(app).setSessionId(response.optString("session_id"));
      done[0] = true;
    }, error -> {
      throw new AssertionError(error);
    });
    TestSupport.waitFor(() -> done[0]);
  }

  /** The main screen, as sign-in opens it. */
  public static ActivityController<ContactsActivity> openMainScreen() {
    ActivityController<ContactsActivity> controller = Robolectric.buildActivity(ContactsActivity.class).setup();
    TestSupport.waitFor(() -> true);
    return controller;
  }

  /**
   * Runs the contact sync the app started, as the system runs a started service, then waits until
   * every stored contact has the connection id the service gave it.
   */
  public static void runContactSync() {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = nextStartedService(ContactSyncService.class);
    if (intent == null) {
      throw new AssertionError("the contact sync was not started");
    }
    ContactSyncService service = Robolectric.buildService(ContactSyncService.class, intent).create().get();
    service.onStartCommand(intent, 0, 1);
    TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
    TestSupport.waitFor(() -> {
      List<Contact> contacts = ModelManager.getAllContactObjects(app, null, true);
      for (Contact contact : contacts) {
        if (contact.getConnectionId() <= 0) {
          return false;
        }
      }
      return !contacts.isEmpty();
    });
  }

  /** The next service the app started of the given class, skipping others; null when none. */
  public static Intent nextStartedService(Class<?> service) {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      if (intent.getComponent().getClassName().equals(service.getName())) {
        return intent;
      }
    }
    return null;
  }
}
