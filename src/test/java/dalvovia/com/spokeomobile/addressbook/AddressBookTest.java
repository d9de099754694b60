package dalvovia.com.spokeomobile.addressbook;

import static dalvovia.com.spokeomobile.addressbook.AddressBookSupport.deviceContacts;
import static dalvovia.com.spokeomobile.addressbook.AddressBookSupport.openMainScreen;
import static dalvovia.com.spokeomobile.addressbook.AddressBookSupport.runContactSync;
import static dalvovia.com.spokeomobile.addressbook.AddressBookSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.TestSupport;
import dalvovia.com.spokeomobile.activity.contacts.ContactsActivity;
import dalvovia.com.spokeomobile.activity.contacts.service.CallLogChangeService;
import dalvovia.com.spokeomobile.activity.contacts.service.ContactChangeService;
import dalvovia.com.spokeomobile.activity.profile.WebViewActivity;
import dalvovia.com.spokeomobile.api.RestClient;
import dalvovia.com.spokeomobile.data.model.Contact;
import dalvovia.com.spokeomobile.data.model.ModelManager;
import dalvovia.com.spokeomobile.util.CallLogUtils;
import dalvovia.com.spokeomobile.util.Constants;

/** The address book tab, from the main screen the app opens after sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class AddressBookTest {

  private Application app;

  @Before
  public void setUp() {
    TestSupport.resetApp();
    app = RuntimeEnvironment.getApplication();
  }

  /** A signed-in user whose phone holds four contacts, on the address book tab after the sync. */
  private ContactsActivity syncedAddressBook() {
    // READ_CONTACTS is granted before the main screen opens; without it the tab shows the import
    // prompt instead, as the permission test checks.
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
    deviceContacts(new String[] {"11", "Avery Quinn", "(503) 555-0142"},
        new String[] {"12", "bob stone", "555-0100"},
        new String[] {"13", "Beth Young", "(206) 555-0117"},
        new String[] {"14", "3M Service", "800-555-0100"});
    signUp();
    ContactsActivity activity = openMainScreen().get();
    runContactSync();
    showAddressBook(activity);
    return activity;
  }

  /**
   * Tab index 2 is the address book tab.
   */
  private static void showAddressBook(ContactsActivity activity) {
    ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
    TestSupport.waitFor(() -> true);
  }

  /** Each shown row as "letter initials name", the letter empty where the row shows none. */
  private static List<String> rows(ContactsActivity activity) {
    RecyclerView list = activity.findViewById(R.id.contacts_list);
    List<String> rows = new ArrayList<>();
    // When the list is hidden, for example behind the import prompt, no rows are reported.
    if (list.getVisibility() != View.VISIBLE) {
      return rows;
    }
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      TextView letter = row.findViewById(R.id.contacts_item_letter);
      TextView initials = row.findViewById(R.id.avatar_initials);
      TextView name = row.findViewById(R.id.contacts_item_name);
      // Builds the row text as letter, space, initials, space, name. For example, "A AQ Avery
      // Quinn", or " bs bob stone" when the letter is hidden.
      rows.add((letter.getVisibility() == View.VISIBLE ? letter.getText() : "") + " " + initials.getText()
          + " " + name.getText());
    }
    return rows;
  }

  private static String text(ContactsActivity activity, int id) {
    TextView view = activity.findViewById(id);
    return view.getText().toString();
  }

  @Test
  public void deviceContactsAreSyncedWithProgressAndListedWithLettersAndInitials() {
    ContactsActivity activity = syncedAddressBook();

    // "3M Service" sorts first under "#" because it starts with a digit. Lowercase "bob stone"
    // follows "Beth Young" under the same B, so its own letter is hidden, and its initials keep
    // the name's case.
    assertEquals(Arrays.asList("# 3S 3M Service", "A AQ Avery Quinn", "B BY Beth Young", " bs bob stone"),
        rows(activity));
    // The sync reported its progress to the tab's spinner, which made way for the list.
    assertEquals("100%", text(activity, R.id.contacts_progress));
    assertEquals(View.GONE, activity.findViewById(R.id.contacts_spinner).getVisibility());
  }

  @Test
  public void contactsGoToTheServiceWhichKeepsTheirConnectionIds() {
    syncedAddressBook();

    List<String> stored = new ArrayList<>();
    // Each stored contact is written as "connectionId name", so the part before the first space is
    // the id to look up.
    for (Contact contact : ModelManager.getAllContactObjects(app, null, true)) {
      stored.add(contact.getConnectionId() + " " + contact.getName());
    }
    List<String> known = new ArrayList<>();
    RestClient.getContacts(app, response -> {
      for (int i = 0; i < response.optJSONArray("connections").length(); i++) {
        known.add(response.optJSONArray("connections").optJSONObject(i).optString("id"));
      }
    }, error -> {
      throw new AssertionError(error);
    });
    // Waits until the service lists all four connections before comparing; the contact's text is
    // the failure message.
    TestSupport.waitFor(() -> known.size() == 4);
    for (String contact : stored) {
      assertEquals(contact, true, known.contains(contact.split(" ")[0]));
    }
  }

  @Test
  public void searchBoxFiltersTheList() {
    ContactsActivity activity = syncedAddressBook();
    EditText search = activity.findViewById(R.id.contacts_search);

    search.setText("B");
    // "B" keeps Beth Young and bob stone, regardless of case, and drops Avery Quinn and 3M
    // Service.
    TestSupport.waitFor(() -> rows(activity).size() == 2);
    assertEquals(Arrays.asList("B BY Beth Young", " bs bob stone"), rows(activity));

    // Clearing the search brings back all four rows.
    search.setText("");
    TestSupport.waitFor(() -> rows(activity).size() == 4);
  }

  @Test
  public void tapOnAContactOpensThePersonPage() {
    ContactsActivity activity = syncedAddressBook();
    RecyclerView list = activity.findViewById(R.id.contacts_list);

    // Child 1 is Avery Quinn, because "3M Service" takes the first row.
    list.getChildAt(1).performClick();

    Intent page = shadowOf(activity).getNextStartedActivity();
    assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
    assertEquals("Avery Quinn", page.getStringExtra("search_param"));
    // The page receives the number as bare digits, taken from "(503) 555-0142".
    assertEquals("5035550142", page.getStringExtra("phone_number"));
  }

  @Test
  public void withoutPermissionTheTabShowsTheImportPromptWhichAsksForIt() {
    // Only the call log permission is granted, so the call log is imported while the contacts stay
    // unread.
    shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
    deviceContacts(new String[] {"11", "Avery Quinn", "(503) 555-0142"});
    AddressBookSupport.deviceCallLog(new String[] {"3125550111", "1", String.valueOf(System.currentTimeMillis())});
    signUp();
    int before = TestSupport.server().requests().size();
    ContactsActivity activity = openMainScreen().get();
    // Waits until the call log import request is sent after the main screen opens, so the tab is
    // checked once that work has been requested.
    TestSupport.waitFor(() -> TestSupport.server().requests().stream().skip(before)
        .anyMatch(request -> request.endsWith("/import_call_log")));
    showAddressBook(activity);

    assertEquals("Import your address book", text(activity, R.id.contacts_text));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.contacts_import).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.contacts_list).getVisibility());

    // The import prompt's dialog asks for the permission only after its checkbox is ticked and the
    // positive button is pressed.
    activity.findViewById(R.id.contacts_import).performClick();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((CheckBox) dialog.findViewById(R.id.permission_check_box)).setChecked(true);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    TestSupport.waitFor(() -> true);
    assertEquals(Manifest.permission.READ_CONTACTS,
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    // The test grants the permission itself and delivers the grant result to the activity by hand.
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
    activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.READ_CONTACTS},
        new int[] {PackageManager.PERMISSION_GRANTED});

    // The address book now goes to the service: runContactSync waits for the contact's connection id.
    runContactSync();
    assertEquals(Arrays.asList("A AQ Avery Quinn"), rows(activity));
  }

  @Test
  public void contactsAddedLaterOnThePhoneAreSyncedOnReturn() {
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG);
    AddressBookSupport.DeviceContacts phone = deviceContacts(new String[] {"11", "Avery Quinn", "(503) 555-0142"});
    AddressBookSupport.deviceCallLog();
    signUp();
    ActivityController<ContactsActivity> controller = openMainScreen();
    // The watcher's intent is fetched before runContactSync, because that call discards every
    // other started service it passes while looking for the sync.
    Intent watcher = AddressBookSupport.nextStartedService(ContactChangeService.class);
    assertNotNull(watcher);
    runContactSync();
    // Creates the change service, so it is running when the provider reports the new contact.
    org.robolectric.Robolectric.buildService(ContactChangeService.class, watcher).create();

    // Adding the contact makes the provider notify observers of the contacts URI, as the phone's
    // contacts app does.
    phone.add("15", "Casey Brooks", "(303) 555-0124");
    TestSupport.waitFor(() -> true);
    // Stopping and restarting the screen acts as a return to the app; the return must start a new
    // sync, or runContactSync fails.
    controller.pause().stop();
    controller.restart().start().resume();
    runContactSync();
    showAddressBook(controller.get());

    // The contact added on the phone now appears under C beside the first one.
    assertEquals(Arrays.asList("A AQ Avery Quinn", "C CB Casey Brooks"), rows(controller.get()));
  }

  @Test
  public void callsLoggedLaterAreCopiedIntoTheStoredCallLog() {
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG);
    deviceContacts(new String[] {"11", "Avery Quinn", "(503) 555-0142"});
    // An outgoing call to Avery, logged one minute before the test's later call.
    AddressBookSupport.DeviceCallLog calls = AddressBookSupport.deviceCallLog(
        new String[] {"5035550142", "2", String.valueOf(System.currentTimeMillis() - 60000)});
    signUp();
    openMainScreen();
    // As with the contacts watcher, this intent is taken before runContactSync can discard it.
    Intent watcher = AddressBookSupport.nextStartedService(CallLogChangeService.class);
    assertNotNull(watcher);
    runContactSync();
    // The imports' answers clear the flag, so they are all in before the new call is logged.
    TestSupport.waitForQuiet();
    org.robolectric.Robolectric.buildService(CallLogChangeService.class, watcher).create();

    // An incoming call logged now; the provider sorts it ahead of the older call and notifies call
    // log observers.
    calls.add("3125550111", "1", System.currentTimeMillis());

    // Waits for the refresh flag that the new call raises. The stored call log then lists the new
    // call first, at index 0.
    TestSupport.waitFor(() -> ContactsActivity.pendingCallLogRefresh);
    assertEquals("3125550111", ModelManager.getCalls(app, CallLogUtils.CallType.All, Constants.FilterMode.NoFilter)
        .get(0).getNumber());
  }
}
