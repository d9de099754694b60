/*
 * Drives SearchActivity's auto-complete field with ThreadedFilterShadow installed, so filtering
 * runs on Android's worker thread while the service's answers arrive on the main thread. Most
 * tests type into the field with type(), read the suggestions from rows the adapter renders, and
 * then tap one with pick() or press Enter. The started intent is then followed with loadedUrl(),
 * which builds WebViewActivity and reads the URL its WebView was asked to load. Local suggestions
 * come from call-log rows served by SearchFixtures.CallLogProvider and from contacts saved through
 * ModelManager, and recent searches from pages fetched with a signed-in session. Two tests call
 * the sorting and digit-matching helpers directly.
 */
package dalvovia.com.spokeomobile.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.provider.CallLog;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowListPopupWindow;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.TestSupport;
import dalvovia.com.spokeomobile.activity.contacts.SearchActivity;
import dalvovia.com.spokeomobile.activity.profile.WebViewActivity;
import dalvovia.com.spokeomobile.data.model.Contact;
import dalvovia.com.spokeomobile.data.model.LabeledValue;
import dalvovia.com.spokeomobile.data.model.ModelManager;
import dalvovia.com.spokeomobile.data.model.SuggestionItem;
import dalvovia.com.spokeomobile.util.CallLogUtils;
import dalvovia.com.spokeomobile.util.PhoneFormatUtils;

/** The search screen's suggestions, manual, voice and recent searches, each ending on a page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThreadedFilterShadow.class)
public class SearchTest {

  private Application app;

  @Before
  public void setUp() {
    TestSupport.resetApp();
    TestSupport.server();
    app = RuntimeEnvironment.getApplication();
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
    // ROWS is static and kept between tests, so it is emptied before each one; tests that never
    // register the provider are not affected by it.
    SearchFixtures.CallLogProvider.ROWS.clear();
  }

  @Test
  public void serviceSuggestionOpensItsSearchPage() {
    SearchActivity search = start();

    List<String> shown = type(search, "Avery Q");
    // The shown text is lower-case, yet picking it puts "Avery Quinn" into both q and suggestion,
    // replacing the typed "Avery Q".
    assertEquals(Arrays.asList("avery quinn"), shown);
    Intent page = pick(search, 0);

    assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
    assertEquals("http://localhost:8765/search?q=Avery+Quinn&suggestion=Avery+Quinn", loadedUrl(page));
  }

  @Test
  public void localCallsAndContactsAreSuggestedAndOpened() {
    // With the permission granted and the provider registered under CallLog.AUTHORITY, syncCallLog
    // can read ROWS through the content resolver.
    shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
    Robolectric.setupContentProvider(SearchFixtures.CallLogProvider.class, CallLog.AUTHORITY);
    long now = System.currentTimeMillis();
    // Each row is number, type code and date in millis as a string; the second call is one second
    // older.
    SearchFixtures.CallLogProvider.ROWS.add(new Object[] {"5035550142", "2", String.valueOf(now)});
    SearchFixtures.CallLogProvider.ROWS.add(new Object[] {"5035550199", "3", String.valueOf(now - 1000)});
    // Copies the calls into the app's storage before the screen starts, so the screen has them
    // when it builds its suggestions.
    CallLogUtils.syncCallLog(app);
    RealmList<LabeledValue> phones = new RealmList<>();
    phones.add(LabeledValue.createPrimary("2065550117", "mobile", true));
    Contact contact = Contact.create("42", "42", false, phones);
    contact.setName("Jordan Ellis");
    // The phone, the contact and its details object are all saved so the contact can be found by
    // number.
    ModelManager.saveRealmObjects(new ArrayList<RealmObject>(Arrays.asList(phones.get(0), contact,
        contact.getDetails())), app, null);
    SearchActivity search = start();

    // The calls, by number, with the avatar of their call type: 2 outgoing, 3 missed.
    assertEquals(Arrays.asList("(503) 555-0142", "(503) 555-0199"), type(search, "503555"));
    assertEquals(R.drawable.avatar_outgoing, avatarOf(search, 0));
    assertEquals(R.drawable.avatar_missed, avatarOf(search, 1));

    // A contact, by name or number; it opens the contact's page (its number, no person found).
    assertEquals(Arrays.asList("jordan ellis"), type(search, "2065550"));
    Intent page = pick(search, 0);
    assertEquals("Jordan Ellis", page.getStringExtra("search_param"));
    // The page is the host plus the bare number, while search_param carries the contact's name.
    assertEquals("http://localhost:8765/2065550117", loadedUrl(page));
  }

  /** A contact with no name and no details yet is left out of the suggestions; the screen opens. */
  @Test
  public void aContactWithoutNameOrDetailsIsNotSuggested() {
    // Only a local id is set: no name, phones or details.
    Contact unnamed = new Contact();
    unnamed.setLocalId(43);
    ModelManager.saveRealmObjects(new ArrayList<RealmObject>(Arrays.asList(unnamed)), app, null);
    // Only the service's suggestion appears, and building the screen with this contact present
    // does not fail.
    assertEquals(Arrays.asList("avery quinn"), type(start(), "Avery Q"));
  }

  /** Suggestions sort by their text, those without text first. */
  @Test
  public void suggestionsWithoutTextSortFirst() {
    List<SuggestionItem> items = new ArrayList<>(Arrays.asList(new SuggestionItem("b"), new SuggestionItem(), new SuggestionItem("a")));
    // Traced: [b, null, a] sorts to [null, a, b], so a null text compares lower than any text.
    Collections.sort(items);
    assertEquals(Arrays.asList(null, "a", "b"), Arrays.asList(items.get(0).getText(), items.get(1).getText(), items.get(2).getText()));
  }

  @Test
  public void placesAreSuggestedForAddresses() {
    SearchActivity search = start();

    // A first word of digits asks for places; "USA" is left out of what is shown.
    assertEquals(Arrays.asList("120 main st, portland, or,", "120 main st, springfield, il,"),
        type(search, "120 Main"));
    // The URL's q is the picked text ending in a comma, while its suggestion ends in a comma and a
    // space, encoded as "%2C+".
    assertEquals("http://localhost:8765/search?q=120+Main+St%2C+Portland%2C+OR%2C"
        + "&suggestion=120+Main+St%2C+Portland%2C+OR%2C+", loadedUrl(pick(search, 0)));
  }

  @Test
  public void enterSearchesTheTypedTextWithTheFirstSuggestion() {
    SearchActivity search = start();
    type(search, "Morgan L");

    AutoCompleteTextView query = search.findViewById(R.id.search_query);
    // Only ACTION_DOWN is sent; that alone starts the search, with the typed "Morgan L" as q and
    // the first suggestion "Morgan Lee" as suggestion.
    query.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

    Intent page = shadowOf(search).getNextStartedActivity();
    assertEquals("http://localhost:8765/search?q=Morgan+L&suggestion=Morgan+Lee", loadedUrl(page));
  }

  @Test
  public void voiceResultIsSearched() throws Exception {
    // Registers a recognizer activity with a filter for ACTION_RECOGNIZE_SPEECH in
    // CATEGORY_DEFAULT, so the speech intent resolves to it.
    ComponentName recognizer = new ComponentName("recognizer", "recognizer.Recognizer");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(recognizer);
    IntentFilter speech = new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    speech.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(recognizer, speech);
    SearchActivity search = start();
    AutoCompleteTextView query = search.findViewById(R.id.search_query);

    // The empty field shows the microphone on its right; a tap on it asks for speech.
    float x = query.getRight() - query.getPaddingRight() - 1;
    long time = SystemClock.uptimeMillis();
    query.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, 5, 0));
    Intent asked = shadowOf(search).getNextStartedActivityForResult().intent;
    assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());

    Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
        new ArrayList<>(Arrays.asList("riley carter", "riley carver")));
    // Of the two results, only the first, "riley carter", is used: it fills the field and becomes
    // both q and suggestion.
    shadowOf(search).receiveResult(asked, Activity.RESULT_OK, heard);

    assertEquals("riley carter", query.getText().toString());
    assertEquals("http://localhost:8765/search?q=riley+carter&suggestion=riley+carter",
        loadedUrl(shadowOf(search).getNextStartedActivity()));
  }

  @Test
  public void recentSearchOpensItsPage() throws Exception {
    String session = SearchFixtures.signIn(app);
    SearchFixtures.searchPage(session, "Casey Brooks");
    // Two recorded searches; the list holds three items, and its last two texts are these
    // searches, newest first.
    SearchFixtures.searchPage(session, "3055550190");
    SearchActivity search = start();

    RecyclerView recent = search.findViewById(R.id.recent_list);
    TestSupport.waitFor(() -> recent.getAdapter() != null && recent.getAdapter().getItemCount() == 3);
    recent.measure(0, 0);
    recent.layout(0, 0, 1000, 1000);
    List<String> texts = new ArrayList<>();
    TestSupport.collectTexts(recent, texts);
    assertEquals(Arrays.asList("3055550190", "Casey Brooks"), texts.subList(texts.size() - 2, texts.size()));

    // Child 2 is the older search, Casey Brooks; its page carries no suggestion parameter.
    recent.getChildAt(2).performClick();
    TestSupport.waitFor(() -> true);
    Intent page = shadowOf(search).getNextStartedActivity();
    assertEquals("Casey Brooks", page.getStringExtra("search_param"));
    assertEquals("http://localhost:8765/search?q=Casey+Brooks", loadedUrl(page));
  }

  @Test
  public void typedDigitsAreMarkedWhereTheyFollowARepeatedDigit() {
    // Positions are character indices in the shown text: "556" within "5556" starts at index 1,
    // giving 1, 2 and 3.
    assertEquals(Arrays.asList(1, 2, 3), PhoneFormatUtils.findMatchPositions("556", "5556"));
    // In "(555) 55-5601" the digits 555555601 contain "556" at digit 4, which sits at character 7;
    // the dash at 8 is skipped, giving 7, 9 and 10.
    assertEquals(Arrays.asList(7, 9, 10), PhoneFormatUtils.findMatchPositions("556", "(555) 55-5601"));
  }

  /** The search screen as the app starts it, in a focused window (suggestions drop down there). */
  private static SearchActivity start() {
    SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup()
        .windowFocusChanged(true).get();
    ((android.view.ViewRootImpl) search.getWindow().getDecorView().getParent()).dispatchAppVisibility(true);
    return search;
  }

  /** Types into the search field and waits for the suggestions it shows (texts as shown). */
  private static List<String> type(SearchActivity search, String text) {
    AutoCompleteTextView query = search.findViewById(R.id.search_query);
    ListAdapter adapter = query.getAdapter();
    // Filtering waits half a second on its own thread for the service's answers, which may come
    // later on a busy machine: the text is typed again then, as a user would.
    for (int attempt = 0; attempt == 0 || attempt < 3 && adapter.getCount() == 0; attempt++) {
      // Clearing first makes each attempt a fresh change from an empty field to the full text.
      query.setText("");
      query.setText(text);
      // Each attempt waits a full second, past the filter's half-second delay; the loop makes at
      // most three attempts and repeats only while nothing is shown.
      long end = System.currentTimeMillis() + 1000;
      TestSupport.waitFor(() -> System.currentTimeMillis() > end);
    }
    List<String> shown = new ArrayList<>();
    for (int i = 0; i < adapter.getCount(); i++) {
      // Rows are rendered through the adapter with a throwaway parent, and the primary_text view
      // holds the text the user sees.
      View row = adapter.getView(i, null, new FrameLayout(search));
      shown.add(((TextView) row.findViewById(R.id.primary_text)).getText().toString());
    }
    return shown;
  }

  private static int avatarOf(SearchActivity search, int position) {
    ListAdapter adapter = ((AutoCompleteTextView) search.findViewById(R.id.search_query)).getAdapter();
    View row = adapter.getView(position, null, new FrameLayout(search));
    ImageView image = row.findViewById(R.id.avatar_image);
    // The shadow records which drawable resource the avatar was created from, so the id can be
    // compared with R.drawable values.
    return shadowOf(image.getDrawable()).getCreatedFromResId();
  }

  /** Taps a shown suggestion and returns the page the screen then starts. */
  private static Intent pick(SearchActivity search, int position) {
    AutoCompleteTextView query = search.findViewById(R.id.search_query);
    // A pick is only possible from a shown drop-down, so a hidden popup fails here instead of at
    // the click.
    assertTrue(query.isPopupShowing());
    ListView list = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
    // The item click goes through the popup's ListView, with id equal to position, as a tap on the
    // drop-down would.
    list.performItemClick(query.getAdapter().getView(position, null, list), position, position);
    TestSupport.waitFor(() -> true);
    return shadowOf(search).getNextStartedActivity();
  }

  /** Opens the page the intent asks for and returns the URL its WebView was asked to load. */
  static String loadedUrl(Intent intent) {
    // A failure extra on the intent means the page was not opened as asked, so its presence fails
    // the test here.
    assertNull(intent.getExtras().get("failed_web_view"));
    WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    ViewGroup container = page.findViewById(R.id.web_view_container);
    // The WebView is the container's first child, and its shadow keeps the last URL it was told to
    // load.
    return shadowOf((WebView) container.getChildAt(0)).getLastLoadedUrl();
  }
}
