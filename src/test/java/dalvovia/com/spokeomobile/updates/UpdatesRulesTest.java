package dalvovia.com.spokeomobile.updates;

import static dalvovia.com.spokeomobile.addressbook.AddressBookSupport.signUp;
import static dalvovia.com.spokeomobile.updates.UpdatesSupport.daysPass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import dalvovia.com.spokeomobile.TestSupport;
import dalvovia.com.spokeomobile.data.model.DailyUsage;
import dalvovia.com.spokeomobile.data.model.ModelManager;
import dalvovia.com.spokeomobile.data.model.UpdateEntry;
import dalvovia.com.spokeomobile.data.model.UpdateRecord;
import dalvovia.com.spokeomobile.data.model.UpdatesDao;
import dalvovia.com.spokeomobile.data.model.UserStatsDao;
import dalvovia.com.spokeomobile.service.UpdatesService;

/** The rules the updates rest on: the weekly fetch and the usage stats it turns into entries. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesRulesTest {

  private Application app;
  private Activity activity;

  @Before
  public void setUp() {
    TestSupport.resetApp();
    app = RuntimeEnvironment.getApplication();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  /** Asks for the user's updates as the tab does; true when that went to the service. */
  private boolean fetchAsked() {
    int requests = TestSupport.server().requests().size();
    boolean[] answered = {false};
    new UpdatesService(app).fetchUserUpdates(new UpdatesService.UpdatesCallback() {
      @Override
      public void onNoUpdates(ArrayList<UpdateEntry> updateEntries) {
        answered[0] = true;
      }

      @Override
      public void onUpdates(ArrayList<UpdateRecord> updateRecords) {
      }
    }, activity);
    TestSupport.waitFor(() -> answered[0]);
    return TestSupport.server().requests().subList(requests, TestSupport.server().requests().size())
        .contains("POST /api/update_log/generate");
  }

  @Test
  public void theLogIsFetchedOnceAWeekAndTheWeeksUsageBecomesEntries() {
    signUp();
    // During the week: two telemarketers blocked, one unknown caller identified.
    UserStatsDao.incrementBlockedTelemarketers(app, null);
    UserStatsDao.incrementBlockedTelemarketers(app, null);
    UserStatsDao.incrementUnknownCalls(app, null);
    assertEquals(false, fetchAsked());

    daysPass(7);
    assertEquals(true, fetchAsked());
    List<String> entries = new ArrayList<>();
    for (UpdateEntry entry : UpdatesDao.queryUpdates(app, null)) {
      entries.add(entry.getUpdateCountValue() + " " + entry.getDisplayCategory() + " " + entry.getCidValue());
    }
    assertEquals(List.of("1 unknown -1", "2 telemarketer -1"), entries);
    // A new week starts with fresh counts.
    assertEquals(2, UserStatsDao.countStats(app, null));
    DailyUsage stats = UserStatsDao.getOrCreateStats(app, null);
    assertEquals(0, stats.getBlockedTelemarketers() + stats.getUnknownCalls());

    daysPass(6);
    assertEquals(false, fetchAsked());
    daysPass(1);
    assertTrue(fetchAsked());
  }

  /** The first count of a week, inside the caller's transaction, is kept in the week's new stats. */
  @Test
  public void aCountWithNoStatsYetIsStored() {
    Realm realm = ModelManager.getInstance().realmFor(app);
    realm.executeTransaction(r -> UserStatsDao.incrementNewContacts(app, r));
    assertEquals(1, UserStatsDao.countStats(app, null));
    assertEquals(1, UserStatsDao.getOrCreateStats(app, null).getNewContacts());
  }

  @Test
  public void aFetchTheServiceRefusesStillAnswersAndLeavesTheWeekDue() {
    signUp();
    daysPass(7);
    TestSupport.server().setMinimumAppVersion("99.0");
    try {
      // The answer comes (the tab then shows what it has) although the log could not be made.
      assertTrue(fetchAsked());
    } finally {
      TestSupport.server().setMinimumAppVersion("2.0.0");
    }
    assertTrue(fetchAsked());
  }
}
