/*
 * Tests the updates tab of the main screen on a 360 by 900 dp screen, with PlayStoreShadow
 * registered as a shadow for the purchase flow. Paid-user tests go through aWeekAfterTheSync:
 * device contacts, sign-up, a bought subscription, the main screen, a contact sync, then seven
 * days moved back on the usage stats so that the next look at the tab fetches the weekly log. The
 * tests check the listed rows and the tab badge, the cut at twenty rows with view more and view
 * less, swipe-to-delete on the service, opening a person page, and the upgrade panel a free user
 * gets.
 */
package dalvovia.com.spokeomobile.updates;

import static dalvovia.com.spokeomobile.addressbook.AddressBookSupport.deviceContacts;
import static dalvovia.com.spokeomobile.addressbook.AddressBookSupport.openMainScreen;
import static dalvovia.com.spokeomobile.addressbook.AddressBookSupport.runContactSync;
import static dalvovia.com.spokeomobile.addressbook.AddressBookSupport.signUp;
import static dalvovia.com.spokeomobile.updates.UpdatesSupport.buySubscription;
import static dalvovia.com.spokeomobile.updates.UpdatesSupport.daysPass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.TestSupport;
import dalvovia.com.spokeomobile.play.PlayStoreShadow;
import dalvovia.com.spokeomobile.activity.contacts.ContactsActivity;
import dalvovia.com.spokeomobile.activity.contacts.SearchActivity;
import dalvovia.com.spokeomobile.activity.profile.WebViewActivity;
import dalvovia.com.spokeomobile.data.model.ModelManager;

/** The updates tab of the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp", shadows = PlayStoreShadow.class)
public class UpdatesTabTest {

  private Application app;

  @Before
  public void setUp() {
    TestSupport.resetApp();
    // PlayStoreShadow keeps its offers and sale in static fields, so they are cleared before each
    // test as well as inside buySubscription.
    PlayStoreShadow.reset();
    app = RuntimeEnvironment.getApplication();
  }

  /**
   * A paying user whose address book holds the given contacts ({id, name, number}), on the main
   * screen a week after the first sync.
   */
  private ContactsActivity aWeekAfterTheSync(String[]... contacts) throws Exception {
    // The contact sync reads the address book, so READ_CONTACTS is granted before the contacts set
    // by deviceContacts are synced.
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
    deviceContacts(contacts);
    signUp();
    buySubscription();
    ContactsActivity activity = openMainScreen().get();
    runContactSync();
    // daysPass moves the usage stats' lastReset back 7 days, which makes the weekly fetch due on
    // the next look at the tab.
    daysPass(7);
    return activity;
  }

  /**
   * Each array is {device contact id, name, number}, the shape aWeekAfterTheSync passes on to
   * deviceContacts.
   */
  private static final String[] AVERY = {"11", "Avery Quinn", "(503) 555-0142"};
  private static final String[] JORDAN = {"12", "Jordan Ellis", "(206) 555-0117"};
  private static final String[] CASEY = {"13", "Casey Brooks", "(303) 555-0124"};

  /**
   * A finger drags the row to the left edge and lets go, the screen drawing a frame every 16 ms
   * (the list moves the row while it draws).
   */
  private static void swipeLeft(RecyclerView list, View row) {
    // The finger starts 20 px inside the right edge; move i is at x - i * x / 10, so move 10
    // reaches 0, with 16 ms between moves and the lift at start + 176 ms, one frame after the last
    // move.
    long start = SystemClock.uptimeMillis();
    float y = row.getY() + row.getHeight() / 2f;
    float x = list.getWidth() - 20;
    list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
    for (int i = 1; i <= 10; i++) {
      list.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 16, MotionEvent.ACTION_MOVE,
          x - i * (x / 10f), y, 0));
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
      // Drawing into a new bitmap runs the list's draw pass, during which the list moves the row;
      // without it the row would not follow the finger.
      list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
    }
    list.dispatchTouchEvent(MotionEvent.obtain(start, start + 176, MotionEvent.ACTION_UP, 0, y, 0));
    // Thirty more frames, about 480 ms, let the released row finish moving and the deletion start.
    for (int i = 0; i < 30; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
      list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
    }
  }

  /** The footer row at the position (its content; the library wraps it in a frame). */
  private static View footer(RecyclerView list, int position) {
    // Scrolling first gets a view holder bound at the position, since
    // findViewHolderForAdapterPosition returns null for a position that is not laid out.
    list.scrollToPosition(position);
    TestSupport.waitFor(() -> true);
    // The footer is clicked through view_more's parent, the content view inside the library's
    // frame, so that parent is what callers click.
    return (View) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.view_more).getParent();
  }

  private static RecyclerView list(ContactsActivity activity) {
    return activity.findViewById(R.id.updates_items);
  }

  /** The texts of the shown rows of the updates list. */
  private static List<String> items(ContactsActivity activity) {
    List<String> rows = new ArrayList<>();
    RecyclerView list = list(activity);
    for (int i = 0; i < list.getChildCount(); i++) {
      TextView text = list.getChildAt(i).findViewById(R.id.updates_item_text);
      // Children without updates_item_text, such as the footer, are recorded as an empty string,
      // so the result keeps one entry per shown child.
      rows.add(text != null ? text.getText().toString() : "");
    }
    return rows;
  }

  private static void selectTab(ContactsActivity activity, int index) {
    ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(index).select();
    TestSupport.waitFor(() -> true);
  }

  private static int badge(ContactsActivity activity, int tab) {
    TabLayout tabs = activity.findViewById(R.id.tabs);
    // The badge sits in each tab's custom view; the result is a visibility constant such as
    // View.VISIBLE or View.GONE.
    return tabs.getTabAt(tab).getCustomView().findViewById(R.id.badge).getVisibility();
  }

  @Test
  public void updateLogIsFetchedAndListedWithABadgeOnTheTab() throws Exception {
    ContactsActivity activity = aWeekAfterTheSync(AVERY, JORDAN, CASEY);
    TabLayout tabs = activity.findViewById(R.id.tabs);

    // A look at the tab starts the fetch; its answer comes after the user went back to the calls.
    tabs.getTabAt(1).select();
    // Going back to the calls tab before the answer arrives means the result lands while the
    // updates tab is hidden, which is when the badge must appear.
    tabs.getTabAt(0).select();
    TestSupport.waitFor(() -> badge(activity, 1) == View.VISIBLE);
    selectTab(activity, 1);
    // Opening the tab clears the badge.
    assertEquals(View.GONE, badge(activity, 1));
    // Of the three contacts only Jordan Ellis and Avery Quinn get a row, listed in this order.
    assertEquals(Arrays.asList("Jordan Ellis has 2 contact info updates.",
        "Avery Quinn has 2 contact info updates."), items(activity));
  }

  @Test
  public void viewMoreShowsEveryUpdateAndViewLessTheFirstTwenty() throws Exception {
    // Twenty-one contacts with distinct ids and names but one shared number each produce one
    // update row.
    String[][] contacts = new String[21][];
    for (int i = 0; i < contacts.length; i++) {
      contacts[i] = new String[] {String.valueOf(100 + i), "Friend " + i, "(503) 555-0142"};
    }
    ContactsActivity activity = aWeekAfterTheSync(contacts);
    selectTab(activity, 1);
    TestSupport.waitFor(() -> items(activity).size() > 0);
    RecyclerView list = list(activity);

    // 21 items are the first 20 update rows plus the footer at position 20.
    assertEquals(21, list.getAdapter().getItemCount());
    View footer = footer(list, 20);
    assertEquals("VIEW MORE", ((TextView) footer.findViewById(R.id.view_more)).getText().toString());

    footer.performClick();
    TestSupport.waitFor(() -> true);
    // After VIEW MORE there are 22 items: all 21 rows plus the footer, which moves to position 21.
    assertEquals(22, list.getAdapter().getItemCount());
    footer = footer(list, 21);
    assertEquals("VIEW LESS", ((TextView) footer.findViewById(R.id.view_more)).getText().toString());

    footer.performClick();
    TestSupport.waitFor(() -> true);
    // VIEW LESS goes back to 20 rows plus the footer.
    assertEquals(21, list.getAdapter().getItemCount());
  }

  @Test
  public void leftSwipeDeletesTheUpdateOnTheService() throws Exception {
    ContactsActivity activity = aWeekAfterTheSync(AVERY, JORDAN);
    selectTab(activity, 1);
    TestSupport.waitFor(() -> items(activity).size() == 2);
    RecyclerView list = list(activity);
    // The request count is taken before the swipe, so only requests the swipe causes are searched.
    int requests = TestSupport.server().requests().size();

    swipeLeft(list, list.getChildAt(0));

    TestSupport.waitFor(() -> items(activity).size() == 1);
    assertEquals(Arrays.asList("Avery Quinn has 2 contact info updates."), items(activity));
    assertTrue(TestSupport.server().requests().subList(requests, TestSupport.server().requests().size())
        .stream().anyMatch(request -> request.startsWith("DELETE /api/update_entries/")));
  }

  @Test
  public void tapOnAnUpdateOpensThePersonPage() throws Exception {
    ContactsActivity activity = aWeekAfterTheSync(AVERY);
    selectTab(activity, 1);
    TestSupport.waitFor(() -> items(activity).size() == 1);

    list(activity).getChildAt(0).performClick();

    Intent page = shadowOf(activity).getNextStartedActivity();
    assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
    // The personId 1001 comes with the fetched update, not from the device contact id 11, while
    // phone_number carries the digits of Avery's number.
    assertEquals("1001", page.getStringExtra("personId"));
    assertEquals("5035550142", page.getStringExtra("phone_number"));
    assertEquals("Avery Quinn", page.getStringExtra("search_param"));
    // The pid is kept on the stored contact (its notes), which keeps its device contact id.
    assertEquals("1001", ModelManager.getContactById("11", app, null).getPersonId());
  }

  @Test
  public void freeUsersSeeTheUpgradePanelWithActivateAndSearch() {
    // No subscription is bought, so the user stays free.
    signUp();
    ContactsActivity activity = openMainScreen().get();
    selectTab(activity, 1);
    // The free panel and the paid list are alternatives: the free one must show while the paid one
    // stays GONE.
    TestSupport.waitFor(() -> activity.findViewById(R.id.updates_free).getVisibility() == View.VISIBLE);
    assertEquals(View.GONE, activity.findViewById(R.id.updates_paid).getVisibility());

    activity.findViewById(R.id.updates_search).performClick();
    assertEquals(SearchActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    TestSupport.waitFor(() -> true);

    // In-app billing is off (Remote Config), so Activate opens the upgrade page in the browser.
    ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
    // A browser activity with an https VIEW filter is registered so that the Activate intent
    // resolves to something that can be started.
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
    IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
    web.addCategory(Intent.CATEGORY_DEFAULT);
    web.addDataScheme("https");
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
    activity.findViewById(R.id.updates_activate).performClick();
    Intent upgrade = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, upgrade.getAction());
    // The URL is passed as the assertion message so a failure shows which address was opened.
    assertTrue(upgrade.getDataString(), upgrade.getDataString().contains("purchase"));
  }
}
