/*
 * Tests the unwanted-calls list and the screen that blocks numbers from the call log; blocking and
 * unblocking go to the web service, and SettingsFixtures.blockedOnServer reads the result back
 * through its GraphQL endpoint. Setup signs up a user and imports calls from 2125550100 and
 * 3125550111. The tests cover blocking and then unblocking by number and again after a
 * blocked-list sync, two taps made while the first request is still in flight, and a blocked
 * contact with no name. The helpers tapBoth and unblock carry the timing these flows need.
 */
package dalvovia.com.spokeomobile.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.TestSupport;
import dalvovia.com.spokeomobile.activity.contacts.AddUnwantedCallsActivity;
import dalvovia.com.spokeomobile.activity.contacts.UnwantedCallsActivity;
import dalvovia.com.spokeomobile.data.model.Contact;
import dalvovia.com.spokeomobile.data.model.ModelManager;

/** The unwanted-calls list and blocking calls from the call log, through the web service. */
@RunWith(RobolectricTestRunner.class)
public class UnwantedCallsTest {

  private final Context app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() throws Exception {
    TestSupport.resetApp();
    TestSupport.server();
    SettingsFixtures.signUp(app, "unwanted", "secret123");
    SettingsFixtures.importCallLog(app, "2125550100", "3125550111");
  }

  @Test
  public void blockFromCallLogAndUnblock() throws Exception {
    ActivityController<UnwantedCallsActivity> listScreen =
        Screens.openFromTab("Unwanted calls", UnwantedCallsActivity.class);
    // Before any number is blocked, the list screen shows its empty-state text.
    assertTrue(Screens.texts(listScreen.get().getWindow().getDecorView()).contains("No unwanted calls"));
    listScreen.get().findViewById(R.id.add_button).performClick();
    AddUnwantedCallsActivity add = Robolectric.buildActivity(AddUnwantedCallsActivity.class,
        shadowOf(listScreen.get()).getNextStartedActivity()).setup().get();

    ViewGroup calls = add.findViewById(R.id.call_log_list);
    Screens.row(calls, "(212) 555-0100").performClick();
    // The block request is asynchronous, so the test first waits for the confirmation "(212)
    // 555-0100 blocked" and only then checks that the row is gone.
    TestSupport.waitFor(() -> Screens.texts(add.getWindow().getDecorView()).contains("(212) 555-0100 blocked"));
    assertFalse(Screens.texts(calls).contains("(212) 555-0100"));
    Screens.row(calls, "(312) 555-0111").performClick();
    TestSupport.waitFor(() -> !Screens.texts(calls).contains("(312) 555-0111"));
    // Set.copyOf makes the check independent of the order in which the service returns the ids.
    assertEquals(Set.of("2125550100", "3125550111"), Set.copyOf(SettingsFixtures.blockedOnServer(app)));

    // A number just blocked from the call log is unblocked by its number.
    listScreen.pause().resume();
    ViewGroup list = listScreen.get().findViewById(R.id.blocked_list);
    // The row is found by its formatted number, because nothing has brought a display name in from
    // the service yet.
    unblock(list, "(212) 555-0100");
    assertEquals(List.of("3125550111"), SettingsFixtures.blockedOnServer(app));

    // After the blocked-list sync (the main screen, ContactsActivity, runs it), by the entity's
    // display name, which the sync brings in from the service.
    boolean[] synced = new boolean[1];
    // The receiver only sets the flag in the one-element array; the array reference is effectively
    // final, so both the receiver and the wait lambda can use it.
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        synced[0] = true;
      }
    }, new IntentFilter("BLOCKED_LIST_UPDATE_COMPLETE"));
    ModelManager.syncBlockedNumbers(app);
    // The wait depends on syncBlockedNumbers ending with the BLOCKED_LIST_UPDATE_COMPLETE
    // broadcast; without it the resume could reread the list before the sync has stored anything.
    TestSupport.waitFor(() -> synced[0]);
    listScreen.pause().resume();
    unblock(list, "(312) 555-0111");
    assertEquals(List.of(), SettingsFixtures.blockedOnServer(app));
  }

  @Test
  public void twoQuickTapsEachRemoveTheirOwnRow() throws Exception {
    ViewGroup calls = Robolectric.buildActivity(AddUnwantedCallsActivity.class).setup().get()
        .findViewById(R.id.call_log_list);
    // Both rows are fetched before either tap, and passing 1 makes tapBoth wait until the first
    // block has reached the service, so the rows go 0 then 1 blocked before the second tap.
    tapBoth(Screens.row(calls, "(212) 555-0100"), Screens.row(calls, "(312) 555-0111"), 1);
    assertEquals(List.of(), Screens.texts(calls));
    // The adapter count is checked as well as the shown texts, so an item kept in the data but not
    // drawn still fails the test.
    assertEquals(0, ((RecyclerView) calls).getAdapter().getItemCount());

    ViewGroup list = Robolectric.buildActivity(UnwantedCallsActivity.class).setup().get()
        .findViewById(R.id.blocked_list);
    // relayout makes the RecyclerView lay out its children, which getChildAt(0) and getChildAt(1)
    // need; here the service holds 2 blocked, and 1 again marks the first answer.
    Screens.relayout(list);
    tapBoth(list.getChildAt(0).findViewById(R.id.unblockButton),
        list.getChildAt(1).findViewById(R.id.unblockButton), 1);
    assertEquals(List.of(), SettingsFixtures.blockedOnServer(app));
    assertEquals(1, ((RecyclerView) list).getAdapter().getItemCount());
  }

  @Test
  public void aBlockedContactWithoutNameOrDetailsIsListedAsUnknown() {
    // A bare Contact with no name and no number, only the blocked flag, is written in its own
    // transaction.
    Contact contact = new Contact();
    contact.setBlocked(true);
    ModelManager.getInstance().realmFor(app).executeTransaction(r -> r.insertOrUpdate(contact));
    ViewGroup list = Robolectric.buildActivity(UnwantedCallsActivity.class).setup().get()
        .findViewById(R.id.blocked_list);
    Screens.relayout(list);
    assertTrue(Screens.texts(list).contains("UNKNOWN"));
  }

  /** Taps the upper row, then the lower one once the service has answered the first tap but before the app takes that answer. */
  private void tapBoth(View upper, View lower, int blockedAfterFirst) throws Exception {
    // The loop polls the service every 20 ms until its count equals blockedAfterFirst: blocking
    // goes from 0 to 1 entry, and unblocking two goes from 2 to 1, so both callers pass 1.
    upper.performClick();
    while (SettingsFixtures.blockedOnServer(app).size() != blockedAfterFirst) {
      Thread.sleep(20);
    }
    // A fixed 300 ms pause follows the service's change before the second tap; waitForQuiet then
    // lets pending work settle before the caller's checks.
    Thread.sleep(300);
    lower.performClick();
    TestSupport.waitForQuiet();
  }

  private static void unblock(ViewGroup list, String number) {
    Screens.row(list, number).findViewById(R.id.unblockButton).performClick();
    // Each poll advances the main looper by 100 ms so the app can handle the answer and drop the
    // row, and the wait ends once the number's text is gone.
    TestSupport.waitFor(() -> {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      return !Screens.texts(list).contains(number);
    });
  }
}
