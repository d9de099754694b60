/*
 * Tests three address book rules: search filtering on the address book tab, how an import answer's
 * connection ids and blocked numbers are applied to stored contacts, and which request
 * updateChangedConnections makes for a given number of changed ids. setUp resets the app and
 * grants READ_CONTACTS before each test. The search and import tests take the same steps in order:
 * fill the device contacts provider, sign up, open the main screen, then run the contact sync that
 * the main screen started. runContactSync fails when no sync was started.
 */
package dalvovia.com.spokeomobile.addressbook;

import static dalvovia.com.spokeomobile.addressbook.AddressBookSupport.deviceContacts;
import static dalvovia.com.spokeomobile.addressbook.AddressBookSupport.openMainScreen;
import static dalvovia.com.spokeomobile.addressbook.AddressBookSupport.runContactSync;
import static dalvovia.com.spokeomobile.addressbook.AddressBookSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.TestSupport;
import dalvovia.com.spokeomobile.activity.contacts.ContactsActivity;
import dalvovia.com.spokeomobile.data.model.BlockListHelper;
import dalvovia.com.spokeomobile.data.model.Contact;
import dalvovia.com.spokeomobile.data.model.ModelManager;
import dalvovia.com.spokeomobile.util.ChangeServiceUtils;
import server.WebServiceStandIn;

/** The rules the address book rests on: filtering, the import answer, changed connections. */
@RunWith(RobolectricTestRunner.class)
public class AddressBookRulesTest {

  private Application app;

  @Before
  public void setUp() {
    TestSupport.resetApp();
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
  }

  /**
   * Types the text into the search box, then reads each row the list has laid out as "letter
   * name", or the name alone when the row's letter is hidden. Only laid-out children are read, not
   * the whole adapter.
   */
  private List<String> shownAfterSearch(ContactsActivity activity, String text) {
    ((EditText) activity.findViewById(R.id.contacts_search)).setText(text);
    TestSupport.waitFor(() -> true);
    RecyclerView list = activity.findViewById(R.id.contacts_list);
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) {
      TextView letter = list.getChildAt(i).findViewById(R.id.contacts_item_letter);
      TextView name = list.getChildAt(i).findViewById(R.id.contacts_item_name);
      rows.add((letter.getVisibility() == View.VISIBLE ? letter.getText() + " " : "") + name.getText());
    }
    return rows;
  }

  @Test
  public void searchIgnoresCaseAndFormattingAndLettersFollowTheShownRows() {
    deviceContacts(new String[] {"11", "Avery Quinn", "(503) 555-0142"},
        new String[] {"12", "Beth Young", "(206) 555-0117"},
        new String[] {"13", "bob stone", "555-0100"},
        new String[] {"14", "(312) 555-0111", "(312) 555-0111"});
    signUp();
    ContactsActivity activity = openMainScreen().get();
    runContactSync();
    ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();

    // "QUINN" matches "Avery Quinn" even though the case differs.
    assertEquals(List.of("A Avery Quinn"), shownAfterSearch(activity, "QUINN"));
    // bob's row shows no letter in the whole list (Beth's row has the B); alone it shows it.
    assertEquals(List.of("B bob stone"), shownAfterSearch(activity, "bob"));
    // "5550111" matches "(312) 555-0111" once the number's punctuation and spaces are ignored; a
    // contact named by its number is listed under "#".
    assertEquals(List.of("# (312) 555-0111"), shownAfterSearch(activity, "5550111"));
  }

  @Test
  public void importAnswerLinksConnectionIdsByDeviceIdAndMarksBlockedNumbers() throws Exception {
    deviceContacts(new String[] {"11", "Avery Quinn", "(503) 555-0142"},
        new String[] {"12", "Beth Young", "(206) 555-0117"});
    signUp();
    openMainScreen();
    runContactSync();
    // Beth's connection id is recorded before the import answer, so the test can show that an
    // answer giving her id 0 leaves her existing id in place.
    long bethsConnection = ModelManager.getContactById("12", app, null).getConnectionId();
    // The blocked number is stored as bare digits, yet it marks Avery, whose device number is
    // "(503) 555-0142".
    BlockListHelper.saveBlockedPhoneNumbers(app, Collections.singleton("5035550142"));

    // The answer maps device contact ids to connection ids: "11" gets 41, and "12" gets 0.
    ChangeServiceUtils.saveImportedConnectionIds(new JSONObject()
        .put("external_id_to_connection_ids", new JSONObject().put("11", 41).put("12", 0)), app, true);

    Contact avery = ModelManager.getContactById("11", app, null);
    assertEquals(41, avery.getConnectionId());
    assertTrue(avery.isBlocked());
    Contact beth = ModelManager.getContactById("12", app, null);
    assertEquals(bethsConnection, beth.getConnectionId());
    assertFalse(beth.isBlocked());
  }

  /**
   * Twenty changed ids is the threshold: 19 ids are fetched by listing them, while 20 ids switch
   * to a single request by account with a limit of 20.
   */
  @Test
  public void changedConnectionsAreFetchedByIdBelowTwentyAndByAccountFromTwenty() throws Exception {
    signUp();
    WebServiceStandIn server = TestSupport.server();

    List<String> nineteen = fetchChanged(server, 19);
    assertEquals(1, nineteen.size());
    assertEquals("GET /api/connections?connection_ids[]=1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19",
        nineteen.get(0));
    assertEquals(List.of("GET /api/connections?account_id=7&connections_limit=20"), fetchChanged(server, 20));
  }

  /** The requests updateChangedConnections makes for an answer naming 1..count as changed. */
  private List<String> fetchChanged(WebServiceStandIn server, int count) throws Exception {
    JSONArray ids = new JSONArray();
    for (int i = 1; i <= count; i++) {
      ids.put(i);
    }
    // Waits for the sign-up's requests to finish first, so they fall before the mark and are not
    // counted as requests from the change handling.
    TestSupport.waitForQuiet();
    int before = server.requests().size();
    // An answer with no changed connection asks for nothing.
    ChangeServiceUtils.updateChangedConnections(new JSONObject().put("account_id", 7)
        .put("updated_connection_ids", new JSONArray()), app, true);
    ChangeServiceUtils.updateChangedConnections(new JSONObject().put("account_id", 7)
        .put("updated_connection_ids", ids), app, true);
    // Waits until at least one new request arrives; the returned slice holds every request made
    // after the mark.
    TestSupport.waitFor(() -> server.requests().size() > before);
    return server.requests().subList(before, server.requests().size());
  }
}
