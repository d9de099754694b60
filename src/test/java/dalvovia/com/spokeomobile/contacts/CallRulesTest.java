/*
 * Checks the call log rules of ModelManager and CallLogUtils against the device call log that
 * DeviceProviders fills and the app's Realm store. Each case seeds the provider, imports with
 * syncCallLog, then checks one area. The areas are run grouping and filter queries, blocked flags
 * once connection ids are saved, the first-import flag across sync tasks, and how a connection's
 * contact absorbs an older contact that has the same person id. Sync tasks report through
 * Recorder, whose finished flag the cases poll. setUp resets the app and grants READ_CALL_LOG
 * before any import.
 */
package dalvovia.com.spokeomobile.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.realm.Realm;
import io.realm.RealmList;

import dalvovia.com.spokeomobile.TestSupport;
import dalvovia.com.spokeomobile.activity.contacts.CountedContact;
import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.data.model.BlockListHelper;
import dalvovia.com.spokeomobile.data.model.BlockedNumber;
import dalvovia.com.spokeomobile.data.model.CallLogEntry;
import dalvovia.com.spokeomobile.data.model.Contact;
import dalvovia.com.spokeomobile.data.model.LabeledValue;
import dalvovia.com.spokeomobile.data.model.ModelManager;
import dalvovia.com.spokeomobile.util.CallLogUtils;
import dalvovia.com.spokeomobile.util.CallLogUtils.CallType;
import dalvovia.com.spokeomobile.util.ChangeServiceUtils;
import dalvovia.com.spokeomobile.util.Constants;
import dalvovia.com.spokeomobile.util.Constants.FilterMode;
import dalvovia.com.spokeomobile.util.SyncCallback;

/** The rules under the recent calls: grouping and filters, blocked matching, first import against later syncs, merging connections. */
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {

  /**
   * The order of these two numbers in the seeded rows decides which runs the grouping case
   * expects.
   */
  private static final String A = "3125550101";
  private static final String B = "3125550102";

  private final Application app = RuntimeEnvironment.getApplication();
  private final SettingsManager settings = new SettingsManager(app);
  /**
   * Taken once per test instance, so every row date is a fixed offset before it. The provider
   * sorts rows newest first by these dates.
   */
  private final long now = System.currentTimeMillis();

  @Before
  public void setUp() {
    TestSupport.resetApp();
    shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
  }

  private Realm realm() {
    // Direct writes in the cases go through the Realm that ModelManager returns for the app, so
    // the model queries below see them.
    return ModelManager.getInstance().realmFor(app);
  }

  /**
   * Renders each call as number/type, e.g. A with type 3 gives "3125550101/3", so whole lists
   * compare in order with equals.
   */
  private static List<String> numbers(List<CallLogEntry> calls) {
    List<String> numbers = new ArrayList<>();
    for (CallLogEntry call : calls) {
      numbers.add(call.getNumber() + "/" + call.getCallTypeString());
    }
    return numbers;
  }

  @Test
  public void callsAreGroupedByRunsOfNumberAndTypeAndFilteredByTypeAndContactFlags() {
    // Rows newest first: A missed twice, B outgoing, A missed, B incoming, using the type codes
    // listed on DeviceProviders.callLog.
    DeviceProviders.callLog(new Object[] {A, "3", now - 1000}, new Object[] {A, "3", now - 2000},
        new Object[] {B, "2", now - 3000}, new Object[] {A, "3", now - 4000}, new Object[] {B, "1", now - 5000});
    CallLogUtils.syncCallLog(app);

    List<CountedContact> groups = ModelManager.getCallGroups(app, CallType.Recent, FilterMode.NoFilter);
    List<String> heads = new ArrayList<>();
    for (CountedContact group : groups) {
      heads.add(group.getContact().getNumber() + "/" + group.getContact().getCallTypeString());
    }
    // Only adjacent calls with the same number and type fold into one group. The first two A rows
    // merge, and the third A row stays apart because B's outgoing call lies between them, so five
    // calls give four groups.
    assertEquals(List.of(A + "/3", B + "/2", A + "/3", B + "/1"), heads);
    // The Incoming query is expected to include missed calls (type 3) as well as type 1. It
    // returns the three A misses and B's incoming call, one entry per call.
    assertEquals(List.of(A + "/3", A + "/3", A + "/3", B + "/1"),
        numbers(ModelManager.getCalls(app, CallType.Incoming, FilterMode.NoFilter)));
    assertEquals(List.of(B + "/2"), numbers(ModelManager.getCalls(app, CallType.Outgoing, FilterMode.NoFilter)));
    // Missed counts only the three type-3 rows.
    assertEquals(3, ModelManager.getCalls(app, CallType.Missed, FilterMode.NoFilter).size());

    // A is found to be a telemarketer, B is blocked
    ModelManager.setContactsChecked(ModelManager.getContactsForNumber(A, app, null), true, app);
    // B is blocked through its primary contact inside a transaction, while A was flagged by
    // setContactsChecked just before.
    realm().executeTransaction(r -> ModelManager.getPrimaryContact(B, app, r).setBlocked(true));
    assertEquals(List.of(A + "/3", A + "/3", A + "/3"),
        numbers(ModelManager.getCalls(app, CallType.Telemarketer, FilterMode.NoFilter)));
    // FilterTelemarketers drops A's calls and FilterBlockedContacts drops B's, each across all
    // call types.
    assertEquals(List.of(B + "/2", B + "/1"), numbers(ModelManager.getCalls(app, CallType.All, FilterMode.FilterTelemarketers)));
    assertEquals(List.of(A + "/3", A + "/3", A + "/3"),
        numbers(ModelManager.getCalls(app, CallType.All, FilterMode.FilterBlockedContacts)));
  }

  @Test
  public void importedCallsAreMarkedBlockedByNumberOrConnectionButNeverByThePlaceholderId() throws Exception {
    String c = "3125550103";
    DeviceProviders.callLog(new Object[] {A, "1", now - 1000}, new Object[] {B, "1", now - 2000},
        new Object[] {c, "1", now - 3000});
    CallLogUtils.syncCallLog(app);
    // A is blocked by its number through the block list.
    BlockListHelper.saveBlockedPhoneNumbers(app, new HashSet<>(Set.of(A)));
    realm().executeTransaction(r -> {
      // Blocked by connection only: connection 12 is the id B receives in the map saved below.
      BlockedNumber byConnection = new BlockedNumber();
      byConnection.setContactId("4242");
      byConnection.setConnectionId(12);
      // Its contact id equals the -1 external id that imported calls' contacts carry (asserted for
      // c below), yet c must not be blocked through it.
      BlockedNumber placeholder = new BlockedNumber();
      placeholder.setContactId("-1");
      placeholder.setConnectionId(999);
      r.insert(byConnection);
      r.insert(placeholder);
    });

    // Saving the external-id-to-connection-id map is where the blocked entries are expected to
    // take effect: A by number, B by connection 12, and c by neither.
    ChangeServiceUtils.saveConnectionIds(new JSONObject().put("external_id_to_connection_ids",
        new JSONObject().put(A, 11).put(B, 12).put(c, 13)), app, true);

    assertTrue(ModelManager.getPrimaryContact(A, app, null).isBlocked());
    assertTrue(ModelManager.getPrimaryContact(B, app, null).isBlocked());
    assertEquals("-1", ModelManager.getPrimaryContact(c, app, null).getExternalId());
    assertFalse(ModelManager.getPrimaryContact(c, app, null).isBlocked());
    // c still gets its connection id 13 while it stays unblocked.
    assertEquals(13, ModelManager.getCallByNumber(c, app, null).getConnectionIdValue());
  }

  @Test
  public void theFirstCallLogImportIsMarkedUntilItsSyncAndLaterReadsAddOnlyNewCalls() throws Exception {
    DeviceProviders.CallLogProvider device = DeviceProviders.callLog(new Object[] {A, "1", now - 1000});
    CallLogUtils.syncCallLog(app);
    // The first syncCallLog sets the first-import flag.
    assertTrue(settings.getFlag(Constants.PrefKey.FirstTimeCallLogImport));

    Recorder recorder = new Recorder();
    // With the third argument true, the recorder reports an address book import and the flag
    // survives. The same call with false below clears it.
    ModelManager.runSyncTask(new JSONObject().put("connections", new JSONArray()), app, true, true, recorder);
    TestSupport.waitFor(() -> recorder.finished);
    assertTrue("an address book sync leaves the call log flag", settings.getFlag(Constants.PrefKey.FirstTimeCallLogImport));
    assertTrue(recorder.addressBook);

    // The recorder is reused, so finished is reset before the next wait.
    recorder.finished = false;
    ModelManager.runSyncTask(new JSONObject().put("connections", new JSONArray()), app, false, true, recorder);
    TestSupport.waitFor(() -> recorder.finished);
    assertFalse(settings.getFlag(Constants.PrefKey.FirstTimeCallLogImport));

    // rows is live and each query builds a new cursor from it, so this call shows up on the next
    // sync.
    device.rows.add(new Object[] {B, "2", now});
    CallLogUtils.syncCallLog(app);
    assertFalse(settings.getFlag(Constants.PrefKey.FirstTimeCallLogImport));
    // Only the new B call is added, giving two calls rather than three.
    assertEquals(2, ModelManager.countCalls(app));
  }

  @Test
  public void aConnectionsPersonMergesTheOlderContactForItAndTakesOverItsCalls() throws Exception {
    DeviceProviders.callLog(new Object[] {A, "1", now - 1000});
    CallLogUtils.syncCallLog(app);
    CallLogEntry call = ModelManager.getCallByNumber(A, app, null);
    // An imported call first points at a placeholder contact with external id -1.
    assertEquals("-1", call.findContact().getExternalId());

    // older has connection id 0 and person 1001, and connection has connection 21. Both carry
    // number A.
    Contact older = contact("7", A, 0);
    older.setPersonId("1001");
    older.setBlocked(true);
    Contact connection = contact("8", A, 21);
    // Details are stored apart from their contact, so each is written on its own. A later case
    // stores details alone to show the reverse.
    realm().executeTransaction(r -> {
      r.insertOrUpdate(older);
      r.insertOrUpdate(older.getDetails());
      r.insertOrUpdate(connection);
      r.insertOrUpdate(connection.getDetails());
    });

    Recorder recorder = new Recorder();
    // Connection 21 is reported with person 1001, which ties the connection's contact to the older
    // contact.
    ModelManager.runSyncTask(new JSONObject().put("connections", new JSONArray()
        .put(new JSONObject().put("id", 21).put("pid", "1001"))), app, false, true, recorder);
    TestSupport.waitFor(() -> recorder.finished);

    // After the merge, no contact answers to person 1001, the connection's contact has taken over
    // the blocked flag, and the call resolves to that same object.
    assertNull(ModelManager.getContactByPersonId("1001", app, null));
    Contact merged = ModelManager.getContactByConnectionId(21, app, null);
    assertTrue(merged.isBlocked());
    assertSame(merged, ModelManager.getCallByNumber(A, app, null).findContact());
  }

  /** A person left behind by a deleted contact (a replaced placeholder) gives no contact for its number. */
  @Test
  public void aPersonWithoutItsContactAddsNoneForTheNumber() {
    // gone has only its details stored, the state a deleted placeholder leaves behind.
    Contact gone = contact("6", A, 0);
    Contact kept = contact("7", A, 0);
    realm().executeTransaction(r -> {
      r.insertOrUpdate(gone.getDetails());
      r.insertOrUpdate(kept);
      r.insertOrUpdate(kept.getDetails());
    });
    List<Contact> found = ModelManager.getContactsForNumber(A, app, null);
    assertEquals(1, found.size());
    // Only kept, with local id 7, is returned for A.
    assertEquals(7, found.get(0).getLocalId());
  }

  @Test
  public void aMergeKeepsTheOlderContactsOwnNumbersAndPassesOverConnectionsWithoutAContact() throws Exception {
    Contact older = contact("7", A, 0);
    older.setPersonId("1001");
    // older gets B as an extra work number that the merge must carry over.
    older.getDetails().phoneNumberList().add(LabeledValue.createPrimary(B, "work", false));
    Contact connection = contact("8", A, 21);
    // tapped already has person 1002, which its connection 22 reports below.
    Contact tapped = contact("9", "3125550103", 22);
    tapped.setPersonId("1002");
    realm().executeTransaction(r -> {
      for (Contact c : List.of(older, connection, tapped)) {
        r.insertOrUpdate(c);
        r.insertOrUpdate(c.getDetails());
      }
    });

    Recorder recorder = new Recorder();
    // Connection 99 names person 1001 but has no local contact, so the merge passes over it and
    // uses connection 21.
    ModelManager.runSyncTask(new JSONObject().put("connections", new JSONArray()
        .put(new JSONObject().put("id", 99).put("pid", "1001")).put(new JSONObject().put("id", 21).put("pid", "1001"))
        .put(new JSONObject().put("id", 22).put("pid", "1002"))), app, false, true, recorder);
    TestSupport.waitFor(() -> recorder.finished);

    assertNull(ModelManager.getContactByPersonId("1001", app, null));
    List<String> merged = new ArrayList<>();
    for (LabeledValue number : ModelManager.getContactByConnectionId(21, app, null).getDetails().phoneNumberList()) {
      merged.add(number.valueText());
    }
    // The merged list keeps the connection's A first and adds older's B, with A only once.
    assertEquals(List.of(A, B), merged);
    // A contact that already carries its person's id stays.
    assertEquals("9", ModelManager.getContactByConnectionId(22, app, null).getExternalId());
  }

  /**
   * Builds an unmanaged Contact with one primary mobile number, passing the same string for both
   * ids. The cases use connectionId 0 for a contact without a connection.
   */
  private static Contact contact(String id, String number, long connectionId) {
    RealmList<LabeledValue> phones = new RealmList<>();
    phones.add(LabeledValue.createPrimary(number, "mobile", true));
    Contact contact = Contact.create(id, id, false, phones);
    contact.setName("Contact " + id);
    contact.setConnectionId(connectionId);
    return contact;
  }

  /**
   * Fields are volatile so values written by a sync reporting from another thread are seen by the
   * polling test.
   */
  private static final class Recorder implements SyncCallback {
    volatile boolean finished;
    volatile boolean addressBook;

    @Override
    public void onSyncFinished() {
    }

    @Override
    public void onStateChanged(boolean addressBookImport) {
      // addressBook is written before finished, so by the time a wait on finished ends, the import
      // kind is already recorded.
      addressBook = addressBookImport;
      finished = true;
    }

    @Override
    public void onRefresh() {
    }
  }
}
