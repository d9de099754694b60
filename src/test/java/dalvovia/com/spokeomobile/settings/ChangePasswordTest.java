/*
 * Checks changing the password from the Account screen against the web service. open reaches
 * ChangePasswordActivity through the Settings tab and the Account row, and save fills the three
 * fields, taps save and drains the main looper. A valid change updates the stored password and
 * then closes the screen. The local rules (empty current password, weak, shorter than eight
 * characters, mismatched) and the service's rejection of a wrong current password each show their
 * message under their own field.
 */
package dalvovia.com.spokeomobile.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.TestSupport;
import dalvovia.com.spokeomobile.activity.settings.AccountActivity;
import dalvovia.com.spokeomobile.activity.settings.ChangePasswordActivity;
import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.util.Constants;

/** Changing the password, from the Account screen, against the web service. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {

  private ChangePasswordActivity screen;
  private SettingsManager settings;

  @Before
  public void setUp() throws Exception {
    TestSupport.resetApp();
    TestSupport.server();
    SettingsFixtures.signUp(RuntimeEnvironment.getApplication(), "pw", "secret123");
    settings = new SettingsManager(RuntimeEnvironment.getApplication());
  }

  private void open() {
    AccountActivity account = Screens.openFromTab("Account", AccountActivity.class).get();
    Screens.click(account.findViewById(R.id.listView), "Change Password");
    // The activity is built from the intent the Account row started, so it gets the same extras as
    // in the app.
    screen = Robolectric.buildActivity(ChangePasswordActivity.class,
        shadowOf(account).getNextStartedActivity()).setup().get();
  }

  /**
   * Each field is a container layout; the input is found inside it by the shared connect_input id.
   */
  private void type(int field, String text) {
    ((EditText) screen.findViewById(field).findViewById(R.id.connect_input)).setText(text);
  }

  private String error(int field) {
    TextView error = screen.findViewById(field).findViewById(R.id.connect_error);
    // A hidden error view counts as no error, so null means the field shows nothing.
    return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
  }

  private void save(String current, String next, String confirm) {
    type(R.id.change_password_current, current);
    type(R.id.change_password_new, next);
    type(R.id.change_password_confirm, confirm);
    screen.findViewById(R.id.change_password_save).performClick();
    // Draining the main looper runs the click's queued work before the checks.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void changesPassword() {
    open();
    save("secret123", "newsecret1", "newsecret1");
    // The stored password changes only after the service accepts the request.
    TestSupport.waitFor(() -> settings.getString(Constants.PrefKey.Password).equals("newsecret1"));
    // The screen is expected to finish once 1.5 seconds of main-looper time have passed after
    // success.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    assertTrue(screen.isFinishing());
  }

  @Test
  public void localRulesAndServiceErrorsShowOnTheirFields() {
    open();
    save("", "newsecret1", "newsecret1");
    assertEquals("Please enter your current password.", error(R.id.change_password_current));
    save("secret123", "PassWord", "PassWord");
    assertEquals("Please choose a stronger password.", error(R.id.change_password_new));
    // "seven77" is seven characters, one fewer than the eight-character minimum.
    save("secret123", "seven77", "seven77");
    assertEquals("Your password must be at least 8 characters long.", error(R.id.change_password_new));
    save("secret123", "newsecret1", "newsecret2");
    assertEquals("The passwords don't match.", error(R.id.change_password_confirm));
    // Each save clears earlier errors, so the new-password error from the previous attempt is
    // gone.
    assertEquals(null, error(R.id.change_password_new));

    // The service checks the current password.
    save("wrongpass1", "newsecret1", "newsecret1");
    // A wrong current password passes the local rules, so its error arrives only with the
    // service's answer.
    TestSupport.waitFor(() -> error(R.id.change_password_current) != null);
    assertEquals("Your current password is not correct.", error(R.id.change_password_current));
    // The rejected change leaves the stored password as it was, and the save button is enabled
    // again for another try.
    assertEquals("secret123", settings.getString(Constants.PrefKey.Password));
    assertTrue(screen.findViewById(R.id.change_password_save).isEnabled());
  }
}
