/*
 * Drives SearchHistoryActivity against the web service at localhost:8765, with each test starting
 * from a running service and a session from SearchFixtures.signIn. Searches are recorded by
 * fetching the search page with that session, and the screen is then opened either from the search
 * screen's recent list or directly. Its rows, day headers and queries alike, are compared as lists
 * of strings. Deletions and the on/off setting are checked twice: on screen, and by asking the
 * service's history and state endpoints with the same session. RecyclerViews are laid out before
 * rows are read or clicked, since a RecyclerView creates its child views only on layout.
 */
package dalvovia.com.spokeomobile.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.TestSupport;
import dalvovia.com.spokeomobile.activity.contacts.SearchActivity;
import dalvovia.com.spokeomobile.activity.contacts.SearchHistoryActivity;
import dalvovia.com.spokeomobile.data.model.ModelManager;
import dalvovia.com.spokeomobile.data.model.RecentSearch;

/** The search history screen, by date, delete one, clear all, on and off on the service. */
@RunWith(RobolectricTestRunner.class)
public class SearchHistoryTest {

  private Application app;
  /**
   * Session id returned by signIn, sent as the cookie on every page fetch and service query these
   * tests make.
   */
  private String session;

  @Before
  public void setUp() throws Exception {
    TestSupport.resetApp();
    TestSupport.server();
    app = RuntimeEnvironment.getApplication();
    // Marks WebView as a supported system feature on the shadowed package manager for the
    // activities opened below.
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
    // Stores the new account's credentials and session in the app, so the screens ask the service
    // as this user.
    session = SearchFixtures.signIn(app);
  }

  @Test
  public void historyFromSearchDeleteOneAndClearAll() throws Exception {
    // Two searches recorded in this order; the history shows the newer one, Morgan Lee, first.
    SearchFixtures.searchPage(session, "Avery Quinn");
    SearchFixtures.searchPage(session, "Morgan Lee");
    SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
    RecyclerView recent = search.findViewById(R.id.recent_list);
    // Three items for two searches: the first child carries the edit button that opens the
    // history, and the other two are the searches.
    TestSupport.waitFor(() -> recent.getAdapter() != null && recent.getAdapter().getItemCount() == 3);
    // Without layout the RecyclerView has no children and getChildAt(0) would return null.
    lay(recent);
    recent.getChildAt(0).findViewById(R.id.edit_button).performClick();
    // The edit button only starts the history screen; its intent is then run through open() to
    // build that activity.
    SearchHistoryActivity history = open(shadowOf(search).getNextStartedActivity());

    // Both searches were made today, so they share one "Today" header and follow it newest first.
    assertEquals(Arrays.asList("Today", "Morgan Lee", "Avery Quinn"), rows(history));

    // Position 2 is Avery Quinn (0 is the header, 1 is Morgan Lee); deleting it also removes it on
    // the service, leaving one entry there.
    row(history, 2).findViewById(R.id.search_history_item_delete).performClick();
    TestSupport.waitFor(() -> rows(history).size() == 2);
    assertEquals(Arrays.asList("Today", "Morgan Lee"), rows(history));
    assertEquals(1, serviceHistory().length());

    // Clearing asks first; confirm() taps the dialog's positive button, after which both the
    // service and the screen are empty.
    shadowOf(history).clickMenuItem(R.id.search_history_clear);
    confirm();
    TestSupport.waitFor(() -> rows(history).isEmpty());
    assertEquals(0, serviceHistory().length());
    assertEquals(View.VISIBLE, history.findViewById(R.id.no_history_view).getVisibility());
  }

  @Test
  public void historyIsTurnedOffAndOnOnTheService() throws Exception {
    // Opened with an empty intent, as from a menu rather than from the search screen.
    SearchHistoryActivity history = open(new Intent());
    TestSupport.waitFor(() -> true);

    // Turning off asks first; then the service records no more searches.
    shadowOf(history).clickMenuItem(R.id.search_history_status);
    // Without this confirmation the setting stays on and the enable layout never appears.
    confirm();
    TestSupport.waitFor(() -> history.findViewById(R.id.enable_history_layout).getVisibility() == View.VISIBLE);
    assertFalse(new JSONObject(SearchFixtures.get("/api/search_history_state", session))
        .getBoolean("preference_value"));
    // With history off, the service records nothing for this search; none were made earlier in
    // this test, so the count is 0.
    SearchFixtures.searchPage(session, "Riley Carter");
    assertEquals(0, serviceHistory().length());

    // The screen opened again reads the setting from the service; its button turns it on.
    SearchHistoryActivity again = open(new Intent());
    TestSupport.waitFor(() -> again.findViewById(R.id.enable_history_layout).getVisibility() == View.VISIBLE);
    // After enabling, the empty-history view shows, since nothing was recorded while history was
    // off.
    again.findViewById(R.id.enable_history_button).performClick();
    TestSupport.waitFor(() -> again.findViewById(R.id.no_history_view).getVisibility() == View.VISIBLE);
    assertTrue(new JSONObject(SearchFixtures.get("/api/search_history_state", session))
        .getBoolean("preference_value"));
  }

  @Test
  public void entriesAreGroupedByDayAndOpenTheirPage() {
    SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
    // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, so now - day formats to yesterday's date.
    long day = 24L * 60 * 60 * 1000;
    long now = System.currentTimeMillis();
    // Saved directly to local storage, with dates as MM/dd/yyyy strings: today's and yesterday's
    // dates get the "Today" and "Yesterday" headers, while the two entries sharing 03/05/2026 fall
    // under one upper-case long-date header.
    ModelManager.saveRecents(new ArrayList<>(Arrays.asList(
        new RecentSearch(4, "Casey Brooks", "Casey Brooks", "/search?q=Casey+Brooks", format.format(new Date(now))),
        new RecentSearch(3, "Riley Carter", "Riley Carter", "/search?q=Riley+Carter", format.format(new Date(now - day))),
        new RecentSearch(2, "Jordan Ellis", "Jordan Ellis", "/search?q=Jordan+Ellis", "03/05/2026"),
        new RecentSearch(1, "Morgan Lee", "Morgan Lee", "/search?q=Morgan+Lee", "03/05/2026"))), app);

    SearchHistoryActivity history = open(new Intent());

    assertEquals(Arrays.asList("Today", "Casey Brooks", "Yesterday", "Riley Carter", "MARCH 5, 2026",
        "Jordan Ellis", "Morgan Lee"), rows(history));
    // Position 3 is Riley Carter (0 Today, 1 Casey Brooks, 2 Yesterday); its page URL is the host
    // plus the stored path.
    row(history, 3).performClick();
    Intent page = shadowOf(history).getNextStartedActivity();
    assertEquals("http://localhost:8765/search?q=Riley+Carter", SearchTest.loadedUrl(page));
  }

  /**
   * Opens the screen with the intent. On a device its window, with the menu, is drawn before the
   * service answers the setting asked for on resume; Robolectric draws it only when made visible.
   */
  private static SearchHistoryActivity open(Intent intent) {
    return Robolectric.buildActivity(SearchHistoryActivity.class, intent).create().start()
        .postCreate(null).visible().resume().get();
  }

  private org.json.JSONArray serviceHistory() throws Exception {
    // The service answers with an object whose "search_histories" array holds one element per
    // recorded search for this session.
    return new JSONObject(SearchFixtures.get("/api/search_history", session)).getJSONArray("search_histories");
  }

  private static void confirm() {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
  }

  private static void lay(RecyclerView list) {
    // A measure spec of 0 is UNSPECIFIED with size 0; the fixed 1000 x 2000 bounds then give room
    // for every row these tests reach.
    list.measure(0, 0);
    list.layout(0, 0, 1000, 2000);
  }

  private static View row(SearchHistoryActivity history, int position) {
    RecyclerView list = history.findViewById(R.id.search_history_items);
    lay(list);
    // Child index equals adapter position here only because the list is laid out from the top and
    // never scrolled.
    return list.getChildAt(position);
  }

  /** The history rows as shown: day headers and searches. */
  private static List<String> rows(SearchHistoryActivity history) {
    RecyclerView list = history.findViewById(R.id.search_history_items);
    lay(list);
    List<String> texts = new ArrayList<>();
    // Collects the texts from the laid-out rows into one flat list, header texts and query texts
    // in the order they are shown.
    TestSupport.collectTexts(list, texts);
    return texts;
  }
}
