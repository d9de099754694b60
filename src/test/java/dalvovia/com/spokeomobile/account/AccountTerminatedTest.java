/*
 * Checks that opening the account-terminated screen ends the session and clears stored data. The
 * test first builds a signed-in state through the service and the app's own stores (a session on
 * the REST client, saved credentials, one recent search), confirms the recent is there, then
 * launches the screen in a cleared task. It then expects logged-out settings, an empty saved
 * session, no recents, and a REST client whose session empties once the looper runs; back must not
 * close the screen.
 */
package dalvovia.com.spokeomobile.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import dalvovia.com.spokeomobile.TestSupport;
import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.activity.signup.AccountTerminatedActivity;
import dalvovia.com.spokeomobile.api.RestClient;
import dalvovia.com.spokeomobile.data.model.ModelManager;
import dalvovia.com.spokeomobile.data.model.RecentSearch;
import dalvovia.com.spokeomobile.util.Constants;

/** The screen a refused survey opens logs out and wipes what the app kept. */
@RunWith(RobolectricTestRunner.class)
public class AccountTerminatedTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    // Clears the app statics that an earlier test left in the shared class loader before anything
    // is set up.
    TestSupport.resetApp();
    TestSupport.server();
  }

  @Test
  public void terminatedAccountIsLoggedOutAndWiped() {
    String email = Accounts.newEmail();
    RestClient.getInstanceDefault(app).setSessionId(Accounts.signUp(email, "longenough1"));
    SettingsManager settings = new SettingsManager(app);
    settings.saveCredentials(email, "longenough1");
    ModelManager.saveRecents(Collections.singletonList(
        new RecentSearch(7, "Avery Quinn", "Avery Quinn", "", "01/02/2026")), app);
    // Guards the test: without a stored recent, the empty check after the screen opens would pass
    // trivially.
    assertEquals(1, ModelManager.getRecents(app, 10).size());

    Intent intent = new Intent(app, AccountTerminatedActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    AccountTerminatedActivity activity =
        Robolectric.buildActivity(AccountTerminatedActivity.class, intent).setup().get();

    assertFalse(settings.isLoggedIn());
    assertTrue(settings.getString(Constants.PrefKey.SessionID).isEmpty());
    assertTrue(ModelManager.getRecents(app, 10).isEmpty());
    // Waited on rather than asserted at once, since the client's session may only be emptied by
    // work the main looper has yet to run.
    TestSupport.waitFor(() -> RestClient.getInstanceDefault(app).getSessionId().isEmpty());
    activity.onBackPressed();
    // The back press is expected to be swallowed, leaving the screen open.
    assertFalse(activity.isFinishing());
  }
}
