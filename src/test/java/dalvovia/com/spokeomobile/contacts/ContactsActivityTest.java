/*
 * Opens ContactsActivity through MainScreen with a signed-up account and DeviceProviders rows. It
 * checks the tabs and badges, the first-time tip after the contacts sync, the toolbar collapsing
 * on scroll, and the call log permission flow. It also checks offline queuing of actions stored as
 * MailingAddress rows, their replay once the network returns, and the marketing opt-in flag. The
 * fixed screen qualifiers give views real sizes to lay out in. setUp resets app state before each
 * case, and waits poll TestSupport.waitFor until background work reaches the asserted state.
 */
package dalvovia.com.spokeomobile.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.TestSupport;
import dalvovia.com.spokeomobile.activity.contacts.ContactsActivity;
import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.api.ApiEndpoints;
import dalvovia.com.spokeomobile.api.RestClient;
import dalvovia.com.spokeomobile.data.model.MailingAddress;
import dalvovia.com.spokeomobile.data.model.ModelManager;
import dalvovia.com.spokeomobile.util.AppUtils;
import dalvovia.com.spokeomobile.util.Constants;
import dalvovia.com.spokeomobile.views.PopupDialog;

/** The main screen, offline actions and the marketing opt-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ContactsActivityTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final long now = System.currentTimeMillis();

  @Before
  public void setUp() {
    TestSupport.resetApp();
    TestSupport.server();
  }

  @Test
  public void opensWithFourTabsAndShowsTheFirstTimeTipOnceTheAddressBookIsImported() throws Exception {
    MainScreen.signIn("tabs@example.com");
    shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS);
    // The same number is in the address book and the call log.
    DeviceProviders.contacts(new Object[] {"7", "Avery Quinn", "(503) 555-0142"});
    DeviceProviders.callLog(new Object[] {"5035550142", "1", now - 1000});

    ContactsActivity activity = MainScreen.open();
    TabLayout tabs = activity.findViewById(R.id.tabs);
    ViewPager pager = activity.findViewById(R.id.viewpager);
    assertEquals(4, tabs.getTabCount());
    assertEquals(4, pager.getAdapter().getCount());
    for (int i = 0; i < 4; i++) {
      View tab = tabs.getTabAt(i).getCustomView();
      assertNotNull(((android.widget.ImageView) tab.findViewById(R.id.icon)).getDrawable());
      // Every tab starts with an icon and a hidden badge.
      assertEquals(View.GONE, tab.findViewById(R.id.badge).getVisibility());
    }

    // A count of 3 on tab 2 shows its badge, and selecting that tab is expected to hide it again.
    activity.setTabBadgeCount(2, 3);
    View badge = tabs.getTabAt(2).getCustomView().findViewById(R.id.badge);
    assertEquals(View.VISIBLE, badge.getVisibility());
    tabs.getTabAt(2).select();
    assertEquals(2, pager.getCurrentItem());
    assertEquals(View.GONE, badge.getVisibility());

    // Robolectric starts no services, so the contacts sync the screen queued is run here by hand.
    // The first-time tip is expected only after it.
    MainScreen.runContactsSync();
    TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PopupDialog);
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    // Showing the tip clears the FirstTime flag, so it is not shown again.
    assertFalse(new SettingsManager(app).getFlag(Constants.PrefKey.FirstTime));
  }

  @Test
  public void toolbarSlidesAwayWhileTheListIsScrolledAndBackAtTheTop() throws Exception {
    MainScreen.signIn("scroll@example.com");
    shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
    List<Object[]> calls = new ArrayList<>();
    for (int i = 0; i < 20; i++) {
      // Twenty outgoing calls one minute apart, enough rows for the list to scroll 400 pixels.
      calls.add(new Object[] {"31255501" + (10 + i), "2", now - i * 60000L});
    }
    DeviceProviders.callLog(calls.toArray(new Object[0][]));

    ContactsActivity activity = MainScreen.open();
    Toolbar toolbar = activity.findViewById(R.id.toolbar);
    RecyclerView list = activity.findViewById(R.id.recent_contact_list);
    // Read after setup has laid the toolbar out. It must be above zero or the final comparison
    // proves nothing.
    int fullHeight = toolbar.getHeight();
    assertTrue(fullHeight > 0);

    list.scrollBy(0, 400);
    // Idling the main looper lets posted work run before the toolbar's layout height is read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(0, toolbar.getLayoutParams().height);

    list.scrollBy(0, -400);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(fullHeight, toolbar.getLayoutParams().height);
  }

  @Test
  public void askingForTheCallLogExplainsFirstThenImportsTheCalls() throws Exception {
    MainScreen.signIn("grant@example.com");
    DeviceProviders.callLog(new Object[] {"3125550100", "1", now - 1000});
    ContactsActivity activity = MainScreen.open();
    TestSupport.waitFor(() -> true);

    View grant = activity.findViewById(R.id.recent_call_grant);
    // Without the permission, the grant prompt shows in the recent list.
    assertEquals(View.VISIBLE, grant.getVisibility());
    activity.findViewById(R.id.grant_message).performClick();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    // The confirm button stays disabled until the checkbox is ticked.
    assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    ((CheckBox) dialog.findViewById(R.id.permission_check_box)).setChecked(true);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    TestSupport.waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);

    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    // The result below is delivered with the same request code 1, and READ_CALL_LOG is expected
    // first in the request.
    assertEquals(1, request.requestCode);
    assertEquals(Manifest.permission.READ_CALL_LOG, request.requestedPermissions[0]);
    // Robolectric grants nothing on its own, so the permissions are granted on the shadow and the
    // result callback is called directly with every result granted.
    shadowOf(app).grantPermissions(request.requestedPermissions);
    int[] results = new int[request.requestedPermissions.length];
    java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
    activity.onRequestPermissionsResult(1, request.requestedPermissions, results);

    RecyclerView list = activity.findViewById(R.id.recent_contact_list);
    // The list is expected to reach two items for the single imported call, with the loading view
    // hidden.
    TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2);
    assertEquals(View.GONE, activity.findViewById(R.id.call_log_loading_view).getVisibility());
    // The grant is also logged as an analytics event with granted=true.
    assertTrue(ShadowLog.getLogsForTag("AnalyticsUtils").stream().anyMatch(log ->
        log.msg.equals("fireEvent: call_log_permissions with bundle: Bundle[{granted=true}]")));
  }

  @Test
  public void offlineShowsASnackbarAndBackOnlineReplaysTheQueuedActions() throws Exception {
    String session = MainScreen.signIn("offline@example.com");
    // Two connections are created on the server directly, and the returned map gives each number's
    // connection id.
    JSONObject imported = MainScreen.call("POST", "/api/import_call_log", session, new JSONObject()
        .put("import_type", "call_log").put("contacts", new JSONArray()
            .put(new JSONObject().put("external_id", "5035550142")
                .put("phones", new JSONArray().put(new JSONObject().put("value", "5035550142"))))
            .put(new JSONObject().put("external_id", "2065550117")
                .put("phones", new JSONArray().put(new JSONObject().put("value", "2065550117"))))));
    JSONObject ids = imported.getJSONObject("external_id_to_connection_ids");
    String deleted = ids.getString("5035550142");
    String read = ids.getString("2065550117");

    ContactsActivity activity = MainScreen.open();
    ModelManager.getInstance().realmFor(activity).executeTransaction(realm -> {
      // Queued actions are MailingAddress rows: a delete for one connection and a mark-read for
      // the other.
      realm.insert(new MailingAddress("delete contact", ApiEndpoints.ApiPath.delete_contact.getPath(), deleted));
      realm.insert(new MailingAddress("mark read", ApiEndpoints.ApiPath.mark_as_read.getPath(), read));
    });

    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
    // A null active network followed by the connectivity broadcast makes the screen see that it is
    // offline.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    TestSupport.waitFor(() -> {
      List<String> texts = new ArrayList<>();
      TestSupport.collectTexts(activity.getWindow().getDecorView(), texts);
      return texts.contains("No Internet Connection");
    });
    // Both queued actions stay stored while offline.
    assertEquals(2, ModelManager.getInstance().realmFor(activity).where(MailingAddress.class).count());

    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    TestSupport.waitFor(() -> {
      try {
        // The replay is checked on the server: one connection is left after the delete and the
        // other has no unread count. Checked exceptions are wrapped because the lambda cannot
        // throw them.
        return MainScreen.call("GET", "/api/connections", session, null).getJSONArray("connections").length() == 1
            && MainScreen.call("GET", "/api/connection_info/" + read, session, null).getInt("unread_count") == 0;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    // Replayed actions are removed from the store.
    assertEquals(0, ModelManager.getInstance().realmFor(activity).where(MailingAddress.class).count());
  }

  @Test
  public void optsTheSignedInUserInToMarketing() throws Exception {
    MainScreen.signIn("marketing@example.com");
    MainScreen.open();
    SettingsManager settings = new SettingsManager(app);
    // Opening the screen for a signed-in user is expected to end with the SFMCOptedIn flag set.
    TestSupport.waitFor(() -> settings.getFlag(Constants.PrefKey.SFMCOptedIn));

    // The next account signed in on this phone is opted in with a token of its own. The user logs
    // out once the screen's requests are done (a later one would be refused and sign out again).
    TestSupport.waitForQuiet();
    // The client instance is kept so the wait can tell when logOut has replaced it.
    RestClient signedIn = RestClient.getInstanceDefault(app);
    AppUtils.logOut(app);
    // Signing in before the swap would put the new session on the old client, since signIn sets it
    // on the current default instance.
    TestSupport.waitFor(() -> RestClient.getInstanceDefault(app) != signedIn);
    MainScreen.signIn("marketing2@example.com");
    MainScreen.open();
    TestSupport.waitFor(() -> settings.getFlag(Constants.PrefKey.SFMCOptedIn));
  }
}
