/*
 * Robolectric tests drive the contacts screen's recent-calls list against a local service. Each
 * test starts from a reset app, signs in and seeds the device's contact and call-log providers. It
 * then opens the main screen and reads the RecyclerView rows or the service's recorded requests.
 * openWithImportedCalls is the shared setup for most tests, and texts, row and avatar read what
 * the list shows. The SettingsManager field works on the same preferences the app uses, so tests
 * can set flags and timestamps between steps and read them back.
 */
package dalvovia.com.spokeomobile.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.realm.RealmList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.TestSupport;
import dalvovia.com.spokeomobile.activity.contacts.CallLogAdapter;
import dalvovia.com.spokeomobile.activity.contacts.ContactsActivity;
import dalvovia.com.spokeomobile.activity.contacts.RecentContactsFragment;
import dalvovia.com.spokeomobile.activity.profile.TelemarketerViewActivity;
import dalvovia.com.spokeomobile.activity.profile.WebViewActivity;
import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.data.model.CallLogEntry;
import dalvovia.com.spokeomobile.data.model.Contact;
import dalvovia.com.spokeomobile.data.model.ModelManager;
import dalvovia.com.spokeomobile.util.CallLogUtils;
import dalvovia.com.spokeomobile.util.Constants;
import dalvovia.com.spokeomobile.views.ContactAvatarView;

/** The recent calls tab: the device call log listed and imported, pull to refresh, tapping a call and the block list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RecentCallsTest {

  /**
   * This number calls twice with type "3" in the seeded log, and the tests expect it to be flagged
   * as a possible telemarketer.
   */
  private static final String TELEMARKETER = "8005550199";

  private final Application app = RuntimeEnvironment.getApplication();
  private final SettingsManager settings = new SettingsManager(app);
  /**
   * There is one timestamp per test instance, and call dates are offsets before it. The seeded log
   * therefore has a fixed order: Avery's call is the newest and the 2065550117 call is the oldest.
   */
  private final long now = System.currentTimeMillis();

  @Before
  public void setUp() {
    // No session, preference or store carries over between tests, and the service is obtained
    // before any sign-in talks to it.
    TestSupport.resetApp();
    TestSupport.server();
  }

  /** Signed in with both permissions; Avery is in the address book; the calls are imported and looked up. */
  private ContactsActivity openWithImportedCalls(String email) throws Exception {
    MainScreen.signIn(email);
    // Avery's name comes from the address book seeded next, which Android only lets the app read
    // with READ_CONTACTS.
    shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS);
    // A contact row is id, display name and number. The test expects the formatted (503) 555-0142
    // to match the log's 5035550142, so that call shows under Avery's name.
    DeviceProviders.contacts(new Object[] {"7", "Avery Quinn", "(503) 555-0142"});
    // Each call row is number, call type and date, with the platform's call types: 1 incoming, 2
    // outgoing, 3 missed. There are four calls from three numbers, and the telemarketer's two
    // calls are expected to share one row.
    DeviceProviders.callLog(new Object[] {"5035550142", "1", now - 1000},
        new Object[] {TELEMARKETER, "3", now - 5000}, new Object[] {TELEMARKETER, "3", now - 9000},
        new Object[] {"2065550117", "2", now - 20000});
    ContactsActivity activity = MainScreen.open();
    MainScreen.runContactsSync();
    // Waiting on the "Possible telemarketer" suffix means the lookup for 8005550199 has come back
    // and been rendered, not only that the log was read.
    TestSupport.waitFor(() -> texts(activity).stream().anyMatch(t -> t.endsWith("Possible telemarketer")));
    return activity;
  }

  private static List<String> texts(ContactsActivity activity) {
    List<String> texts = new ArrayList<>();
    TestSupport.collectTexts(activity.findViewById(R.id.recent_contact_list), texts);
    return texts;
  }

  /**
   * Only children currently laid out are searched, so the named row must be on screen. On a miss,
   * the error lists every visible text.
   */
  private static View row(ContactsActivity activity, String name) {
    RecyclerView list = activity.findViewById(R.id.recent_contact_list);
    for (int i = 0; i < list.getChildCount(); i++) {
      TextView nameView = list.getChildAt(i).findViewById(R.id.recent_contact_name);
      if (nameView != null && nameView.getText().toString().equals(name)) {
        return list.getChildAt(i);
      }
    }
    throw new AssertionError("no row " + name + " in " + texts(activity));
  }

  private static int avatar(View row) {
    ImageView image = row.findViewById(R.id.avatar_image);
    // getCreatedFromResId is Robolectric's record of the resource a drawable was inflated from,
    // which lets tests compare it with R.drawable ids.
    return shadowOf(image.getDrawable()).getCreatedFromResId();
  }

  @Test
  public void deviceCallsAreListedGroupedWithAvatarsAndBadgesAndImported() throws Exception {
    ContactsActivity activity = openWithImportedCalls("calls@example.com");

    RecyclerView list = activity.findViewById(R.id.recent_contact_list);
    // The adapter holds the three grouped number rows plus one further item. The failure message
    // shows what was on screen.
    assertEquals(texts(activity).toString(), 1 + 3, list.getAdapter().getItemCount());
    View avery = row(activity, "Avery Quinn");
    // Initials come from the first and last name: "Avery Quinn" gives "AQ".
    assertEquals("AQ", ((TextView) avery.findViewById(R.id.avatar_initials)).getText().toString());
    // A number with no contact is shown formatted, so 8005550199 becomes (800) 555-0199.
    View telemarketer = row(activity, "(800) 555-0199");
    assertTrue(((TextView) telemarketer.findViewById(R.id.recent_contact_details)).getText().toString()
        .endsWith("Possible telemarketer"));
    // The 2065550117 call was logged with type "2", outgoing, so its unknown caller gets the
    // outgoing avatar.
    assertEquals(R.drawable.avatar_outgoing, avatar(row(activity, "(206) 555-0117")));
    assertEquals(View.GONE, activity.findViewById(R.id.call_log_loading_view).getVisibility());

    // the address book entry and the three calling numbers are the account's connections now
    JSONObject connections = MainScreen.call("GET", "/api/connections",
        settings.getString(Constants.PrefKey.SessionID), null);
    // The request is authenticated with the session id stored at sign-in.
    assertEquals(4, connections.getJSONArray("connections").length());
  }

  @Test
  public void aCallerWithoutADeviceContactOrAUsableNameGetsTheInfoAvatar() {
    ContactAvatarView avatar = new ContactAvatarView(app);
    // This contact has id "-1" and an empty number list, and one view is bound to it repeatedly as
    // its name changes.
    Contact contact = Contact.create(null, "-1", false, new RealmList<>());
    contact.setName("Avery Quinn");
    avatar.setContact(contact);
    contact.setName("5035550142");  // the view, reused, shows the next caller
    avatar.setContact(contact);
    // The name is only digits, so it gives no initials. The info drawable must replace whatever
    // the "Avery Quinn" binding left.
    assertEquals(R.drawable.avatar_info, avatar(avatar));
    contact.setName(null);
    avatar.setContact(contact);
    // A null name falls back to the same drawable instead of failing.
    assertEquals(R.drawable.avatar_info, avatar(avatar));
  }

  @Test
  public void theListComesBackWhenTheTabsViewIsMadeAgain() throws Exception {
    ContactsActivity activity = openWithImportedCalls("again@example.com");
    Fragment tab = activity.getSupportFragmentManager().getFragments().stream()
        .filter(f -> f instanceof RecentContactsFragment).findFirst().get();
    // Detaching and reattaching with commitNow destroys and rebuilds the fragment's view
    // synchronously. The new RecyclerView must get its contents back without another import.
    activity.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
    activity.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
    RecyclerView list = activity.findViewById(R.id.recent_contact_list);
    assertEquals(1 + 3, list.getAdapter().getItemCount());
  }

  @Test
  public void unknownNumbersOfALaterImportAreLookedUpToo() throws Exception {
    ContactsActivity activity = openWithImportedCalls("later@example.com");
    // The second log drops one telemarketer call and adds 4155550123, dated now, which the first
    // import never saw.
    DeviceProviders.callLog(new Object[] {"5035550142", "1", now - 1000},
        new Object[] {TELEMARKETER, "3", now - 5000}, new Object[] {"2065550117", "2", now - 20000},
        new Object[] {"4155550123", "1", now});
    // This syncs the log and then tells the activity the import finished. The test passes only
    // once the service records a phone_lookups GET naming the new number.
    CallLogUtils.syncCallLog(activity);
    activity.onCallLogImported();
    TestSupport.waitFor(() -> TestSupport.server().requests().stream()
        .anyMatch(r -> r.startsWith("GET /api/phone_lookups") && r.contains("4155550123")));
  }

  @Test
  public void pullToRefreshSyncsTheConnectionsUnlessWifiOnlyIsSetOnMobileData() throws Exception {
    MainScreen.signIn("pull@example.com");
    shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS);
    DeviceProviders.callLog(new Object[] {"3125550100", "1", now - 1000});
    ContactsActivity activity = MainScreen.open();
    // the calls are read into an empty store; no sync with the service has followed yet
    assertTrue(settings.getFlag(Constants.PrefKey.FirstTimeCallLogImport));
    SwipeRefreshLayout swipe = activity.findViewById(R.id.recent_contact_swipeContainer);

    settings.setFlag(Constants.PrefKey.WifiOnly, true);  // Robolectric's network is mobile data
    pull(swipe);
    // A refused pull shows a dialog with the update-unavailable message and turns the refresh
    // indicator off again.
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals(app.getString(R.string.settings_update_unavailable_message),
        ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    assertFalse(swipe.isRefreshing());

    settings.setFlag(Constants.PrefKey.WifiOnly, false);
    pull(swipe);
    // With WifiOnly off, the same pull runs the sync. Success clears the first-import flag and
    // stops the refresh indicator.
    TestSupport.waitFor(() -> !settings.getFlag(Constants.PrefKey.FirstTimeCallLogImport) && !swipe.isRefreshing());
  }

  /** The user's pull: the layout shows its indicator and tells its listener. */
  private static void pull(SwipeRefreshLayout swipe) throws Exception {
    // SwipeRefreshLayout keeps its listener in the private field mListener and has no getter, so
    // reflection reaches it to call onRefresh as a gesture would.
    java.lang.reflect.Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
    field.setAccessible(true);
    // The indicator is turned on first, so the later isRefreshing checks show that the app's
    // handler turned it off.
    swipe.setRefreshing(true);
    ((SwipeRefreshLayout.OnRefreshListener) field.get(swipe)).onRefresh();
  }

  @Test
  public void tappingACallOpensTheTelemarketerProfileOrThePersonPage() throws Exception {
    // A person's page opens in a web view. Declaring the WEBVIEW feature lets that path run, and
    // the test checks that the failed_web_view extra is absent.
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
    ContactsActivity activity = openWithImportedCalls("tap@example.com");

    // A flagged number opens the telemarketer profile with its raw digits.
    row(activity, "(800) 555-0199").performClick();
    Intent telemarketer = shadowOf(activity).getNextStartedActivity();
    assertEquals(TelemarketerViewActivity.class.getName(), telemarketer.getComponent().getClassName());
    assertEquals(TELEMARKETER, telemarketer.getStringExtra("phone_number"));

    row(activity, "Avery Quinn").performClick();
    Intent person = shadowOf(activity).getNextStartedActivity();
    assertEquals(WebViewActivity.class.getName(), person.getComponent().getClassName());
    assertEquals("5035550142", person.getStringExtra("phone_number"));
    assertFalse(person.hasExtra("failed_web_view"));

    // a check older than 30 days is asked again from the service before the profile opens
    CallLogEntry call = ModelManager.getCallsByNumber(TELEMARKETER, activity, null).first();
    // Realm writes need a transaction. 40 days is 40 × 24 × 3600 × 1000 = 3,456,000,000 ms, which
    // overflows int, so the 40L makes the product long.
    ModelManager.getInstance().realmFor(activity).executeTransaction(realm ->
        call.findContact().setTelemarketerCheckDate(now - 40L * 24 * 3600 * 1000));
    assertTrue(Contact.isStale(call.findContact()));
    row(activity, "(800) 555-0199").performClick();
    // With a stale check, the profile starts only after the service answers, so the test waits for
    // the started activity instead of reading it at once.
    TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    assertEquals(TelemarketerViewActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertFalse(Contact.isStale(call.findContact()));
  }

  @Test
  public void blockListIsSyncedFromTheServiceAndAgainOnResumeOnceADayHasPassed() throws Exception {
    String session = MainScreen.signIn("blocked@example.com");
    // The number is blocked on the service with a GraphQL mutation before the screen starts.
    MainScreen.call("POST", "/graphql", session, new JSONObject().put("query",
        "mutation { createBlockedEntity(product: \"phone\", id: \"3125550100\") { id } }"));
    shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
    DeviceProviders.callLog(new Object[] {"3125550100", "3", now - 1000});
    // start() returns the controller, so the same activity can be paused and resumed later.
    ActivityController<ContactsActivity> controller = MainScreen.start();
    ContactsActivity activity = controller.get();

    // The app keeps the synced block list in preferences as a string set.
    TestSupport.waitFor(() -> settings.getStringSet(Constants.PrefKey.BlockedPhoneList).contains("3125550100"));
    // The adapter's cache is cleared, so the wait below sees the row bound after the block list
    // arrived.
    CallLogAdapter.clearCache();
    TestSupport.waitFor(() -> avatar(row(activity, "(312) 555-0100")) == R.drawable.avatar_unwanted);

    MainScreen.call("POST", "/graphql", session, new JSONObject().put("query",
        "mutation { deleteBlockedEntity(product: \"phone\", id: \"3125550100\") { id } }"));
    // One hour ago is 3,600,000 ms, under a day. Resume must not sync, so the timestamp stays
    // exactly as set.
    long fresh = now - 3600 * 1000;
    settings.setLong(Constants.PrefKey.LastBlockedPhoneNumbersUpdatedAt, fresh);
    controller.pause().resume();
    assertEquals(fresh, settings.getLong(Constants.PrefKey.LastBlockedPhoneNumbersUpdatedAt));

    // Two days ago is 172,800,000 ms. This resume syncs again, and the block deleted on the
    // service drops out of the set.
    settings.setLong(Constants.PrefKey.LastBlockedPhoneNumbersUpdatedAt, now - 2 * 24 * 3600 * 1000L);
    controller.pause().resume();
    TestSupport.waitFor(() -> !settings.getStringSet(Constants.PrefKey.BlockedPhoneList).contains("3125550100"));
  }
}
