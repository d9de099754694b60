/*
 * Checks that signing in against a service whose minimum app version is above this app's version
 * leads to the upgrade screen, and from there to the store page. setUp resets the app and raises
 * the server's minimum version before each test, and tearDown lowers it again so tests run
 * afterwards can sign in. The test goes from sign-in to the upgrade intent, builds that screen
 * from the intent, and follows its download button to the store.
 */
package dalvovia.com.spokeomobile.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.TestSupport;
import dalvovia.com.spokeomobile.activity.signup.SigninActivity;
import dalvovia.com.spokeomobile.activity.upgrade.UpgradeActivity;
import dalvovia.com.spokeomobile.views.ConnectInputLayout;

/** When the service answers that this version is too old, the app sends the user to the store. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    TestSupport.resetApp();
    TestSupport.server().setMinimumAppVersion("99.0.0");
  }

  @After
  public void tearDown() {
    TestSupport.server().setMinimumAppVersion("2.0.0");
  }

  @Test
  public void upgradeRequiredOpensTheStorePage() {
    SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
    ((ConnectInputLayout) signin.findViewById(R.id.emailAddressInput)).setInput(Accounts.newEmail());
    ((ConnectInputLayout) signin.findViewById(R.id.passwordInput)).setInput("longenough1");
    // Runs the main looper's pending work so the typed email and password are in place before the
    // log-in click reads them.
    shadowOf(Looper.getMainLooper()).idle();
    signin.findViewById(R.id.log_in).performClick();

    // Polls until the sign-in answer starts an activity; peeking leaves the intent queued, so the
    // next line still gets it.
    TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
    Intent upgrade = shadowOf(app).getNextStartedActivity();
    assertEquals(UpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
    // The log-in button stays disabled after the upgrade answer, so the user cannot retry sign-in
    // from this screen.
    assertFalse(signin.findViewById(R.id.log_in).isEnabled());

    UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class, upgrade).setup().get();
    activity.findViewById(R.id.download).performClick();
    Intent store = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    // The store link is built from the running package name, so it points at this app's own
    // listing.
    assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), store.getDataString());

    // Back is pressed but the screen is not finishing, so the user cannot leave the upgrade screen
    // this way.
    activity.onBackPressed();
    assertFalse(activity.isFinishing());
  }
}
