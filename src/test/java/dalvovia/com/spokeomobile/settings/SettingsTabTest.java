/*
 * Drives the Settings tab of the main screen under Robolectric against the web service that
 * SettingsFixtures reaches on localhost. Each test starts from a reset app, a freshly signed-up
 * user and a call log holding one incoming call. The first test flips the unknown-callers toggle
 * through its dialog, opens Account, then logs out and checks that the local login, the stored
 * session, the stored calls and the server-side session are gone. The second test checks that the
 * tab's blocked count is reread on resume from the contacts stored in Realm.
 */
package dalvovia.com.spokeomobile.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import io.realm.Realm;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.TestSupport;
import dalvovia.com.spokeomobile.activity.settings.AccountActivity;
import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.activity.signup.SigninActivity;
import dalvovia.com.spokeomobile.data.model.Contact;
import dalvovia.com.spokeomobile.data.model.ModelManager;
import dalvovia.com.spokeomobile.util.Constants;

/** The Settings tab of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {

  private final Context app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() throws Exception {
    TestSupport.resetApp();
    TestSupport.server();
    // signUp stores credentials, user id and session in SettingsManager and on RestClient, so the
    // tab sees a logged-in user; it also sets SettingsFixtures.lastSession, which the logout check
    // needs once the stored session is cleared.
    SettingsFixtures.signUp(app, "tab", "secret123");
    // The one imported call gives the store exactly one contact, the one the second test blocks
    // through findFirst.
    SettingsFixtures.importCallLog(app, "2125550100");
  }

  @Test
  public void togglesNavigatesAndLogsOut() {
    AppCompatActivity tab = Screens.settingsTab().get();
    ListView list = tab.findViewById(android.R.id.list);
    // Before the toggle the row summary reads "Show caller details"; switching the flag off must
    // change it to "Don't show caller details".
    assertTrue(Screens.texts(list).contains("Show caller details"));

    Screens.row(list, "Unknown callers").performClick();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((RadioButton) dialog.findViewById(R.id.settings_toggle_off)).performClick();
    // Tapping a radio button closes the dialog at once, with no separate confirm step.
    assertFalse(dialog.isShowing());
    SettingsManager settings = new SettingsManager(tab);
    assertFalse(settings.getFlag(Constants.PrefKey.UnknownCalls));
    // The same ListView is read again, so the row has to be rebound in place, without reopening
    // the screen.
    assertTrue(Screens.texts(list).contains("Don't show caller details"));

    Screens.click(list, "Account");
    Intent next = shadowOf(tab).getNextStartedActivity();
    assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());

    // Logging out wipes the local data and ends the session with the service.
    Screens.click(list, "Log out");
    next = shadowOf(tab).getNextStartedActivity();
    assertEquals(SigninActivity.class.getName(), next.getComponent().getClassName());
    assertFalse(settings.isLoggedIn());
    assertEquals("", settings.getString(Constants.PrefKey.SessionID));
    assertEquals(0, ModelManager.countCalls(app));
    // Ending the session on the service can finish after the screen change, so the check polls:
    // blockedOnServer with the old session throws IOException once the service refuses it, which
    // ends the wait, and any other exception fails the test.
    TestSupport.waitFor(() -> {
      try {
        SettingsFixtures.blockedOnServer(SettingsFixtures.lastSession);
        return false;
      } catch (IOException refused) {
        return true;
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });
  }

  @Test
  public void unwantedCountFollowsBlockedContactsOnResume() {
    ActivityController<AppCompatActivity> host = Screens.settingsTab();
    ListView list = host.get().findViewById(android.R.id.list);
    assertTrue(Screens.texts(list).contains("0 blocked"));

    Realm realm = ModelManager.getInstance().realmFor(app);
    realm.beginTransaction();
    // The contact is blocked straight in Realm rather than through the app's blocking flow, so
    // only a reread of the store can show the change.
    realm.where(Contact.class).findFirst().setBlocked(true);
    realm.commitTransaction();
    // Without this pause and resume the row keeps "0 blocked", since the count is expected to be
    // recomputed only when the tab resumes.
    host.pause().resume();
    assertTrue(Screens.texts(list).contains("1 blocked"));
  }
}
