/*
 * Tests the sign-in screen against the local service, with accounts created directly over HTTP.
 * setUp reports overlay permission as granted, and logIn types the credentials, taps Log in and
 * waits for either the button to be enabled again or a next screen to start. The tests cover
 * routing to the survey until the account has answered it and to the contacts screen after,
 * validation with empty fields, the service's wrong-password message followed by its throttle, a
 * closed account's reason, and the no-connection notice when the network drops.
 */
package dalvovia.com.spokeomobile.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.UUID;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.TestSupport;
import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.activity.signup.FCRAActivity;
import dalvovia.com.spokeomobile.activity.signup.SigninActivity;
import dalvovia.com.spokeomobile.util.Constants;
import dalvovia.com.spokeomobile.views.ConnectInputLayout;

/** Sign-in, from the screen the onboarding's "Login" opens. */
@RunWith(RobolectricTestRunner.class)
public class SigninTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    TestSupport.resetApp();
    TestSupport.server();
    // Without this permission, sign-up in SignupTest first starts the overlay permission settings;
    // granting it here keeps the checked started activity the next app screen.
    ShadowSettings.setCanDrawOverlays(true);
  }

  private SigninActivity open() {
    return Robolectric.buildActivity(SigninActivity.class, new Intent(app, SigninActivity.class)).setup().get();
  }

  private static ConnectInputLayout input(Activity activity, int id) {
    return activity.findViewById(id);
  }

  /** Types and taps "Log in"; waits until the screen has the answer (the button is enabled again). */
  private static void logIn(SigninActivity activity, String email, String password) {
    input(activity, R.id.emailAddressInput).setInput(email);
    input(activity, R.id.passwordInput).setInput(password);
    // Idling lets the click debouncer accept this tap even when logIn was called just before on
    // the same screen.
    shadowOf(Looper.getMainLooper()).idle();
    Button button = activity.findViewById(R.id.log_in);
    button.performClick();
    // Waiting on either signal covers both outcomes: an error leaves the button enabled, a success
    // starts the next screen.
    TestSupport.waitFor(() -> button.isEnabled() || shadowOf(activity).peekNextStartedActivity() != null);
  }

  private static String passwordError(Activity activity) {
    ConnectInputLayout password = input(activity, R.id.passwordInput);
    // Returns null when no error is shown, so assertions tell no error apart from an empty
    // message.
    return password.hasError() ? password.getErrorString() : null;
  }

  @Test
  public void signInGoesToTheSurveyUntilItIsDone() {
    String email = Accounts.newEmail();
    String session = Accounts.signUp(email, "longenough1");

    SigninActivity activity = open();
    logIn(activity, email, "longenough1");
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(FCRAActivity.class.getName(), next.getComponent().getClassName());
    // Sign-in of an account that has not answered the survey opens it with new_sign_up false, the
    // flag sign-up sets to true.
    assertFalse(next.getBooleanExtra("new_sign_up", true));
    assertTrue(activity.isFinishing());
    assertTrue(new SettingsManager(app).isLoggedIn());
    assertFalse(new SettingsManager(app).getString(Constants.PrefKey.SessionID).isEmpty());

    // Answering with option 1 marks the account as done, so the next sign-in goes to the contacts
    // screen instead of the survey.
    Accounts.survey(session, "1");
    SigninActivity again = open();
    logIn(again, email, "longenough1");
    assertEquals("dalvovia.com.spokeomobile.activity.contacts.ContactsActivity",
        shadowOf(again).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void emptyFieldsSendNothing() {
    SigninActivity activity = open();
    // Only the email is cleared; the password field is still empty on a fresh screen, so both
    // errors show.
    input(activity, R.id.emailAddressInput).setInput("");
    activity.findViewById(R.id.log_in).performClick();
    // A true condition runs the main looper once, giving any request the click queued its chance
    // to start.
    TestSupport.waitFor(() -> true);
    assertEquals(app.getString(R.string.email_error_empty), input(activity, R.id.emailAddressInput).getErrorString());
    assertEquals(app.getString(R.string.password_error_empty), passwordError(activity));
    assertTrue(activity.findViewById(R.id.log_in).isEnabled());
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void wrongPasswordsShowTheServiceMessageThenTheThrottle() {
    String email = Accounts.newEmail();
    Accounts.signUp(email, "longenough1");
    SigninActivity activity = open();
    logIn(activity, email, "wrong-one");
    // A literal text is asserted here, not a string resource.
    assertEquals("Invalid email or password.", passwordError(activity));

    // The service refuses further attempts after a few failures.
    for (int i = 0; i < 4; i++) {
      // Four more failed posts, five in all with the attempt above, push this email past the
      // service's limit.
      Accounts.post("/api/login", "{\"captcha\":\"t\",\"email\":\"" + email + "\",\"password\":\"x\"}",
          UUID.randomUUID().toString(), null);
    }
    logIn(activity, email, "longenough1");
    // Even the correct password is refused once throttled, and the app shows its own throttle
    // string.
    assertEquals(app.getString(R.string.login_error_throttle), passwordError(activity));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void closedAccountShowsWhy() {
    String email = Accounts.newEmail();
    // Answering the survey with option 4 closes the account before any sign-in, as the assertion
    // below expects.
    Accounts.survey(Accounts.signUp(email, "longenough1"), "4");
    SigninActivity activity = open();
    logIn(activity, email, "longenough1");
    assertEquals("This account was closed for a purpose our terms do not allow.", passwordError(activity));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void offlineShowsNoConnection() {
    SigninActivity activity = open();
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Removing the active network and then sending the connectivity broadcast lets a registered
    // receiver notice the change.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    // The whole window is searched, so the notice can sit in any view that shows it.
    TestSupport.waitFor(() -> Accounts.texts(activity.getWindow().getDecorView()).contains("No Internet Connection"));
  }
}
