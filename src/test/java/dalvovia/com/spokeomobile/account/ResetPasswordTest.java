/*
 * Tests the reset-password screen, reached the way a user reaches it: a sign-in screen is built,
 * its forgot-password link is clicked, and the intent that click started is used to build the
 * reset screen. reset fills the email field and taps the reset button. One test resets a
 * registered account and expects a confirmation dialog naming the address, the button enabled
 * again, the view model no longer in progress, and the screen closing on OK; the other checks the
 * empty and malformed email errors and that no dialog appears.
 */
package dalvovia.com.spokeomobile.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.ViewModelProviders;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.TestSupport;
import dalvovia.com.spokeomobile.activity.signup.ResetPasswordActivity;
import dalvovia.com.spokeomobile.activity.signup.SigninActivity;
import dalvovia.com.spokeomobile.viewmodel.ResetPasswordViewModel;
import dalvovia.com.spokeomobile.views.ConnectInputLayout;

/** Reset password, from sign-in's "Forgot password". */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    TestSupport.resetApp();
    TestSupport.server();
  }

  private ResetPasswordActivity open() {
    SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
    signin.findViewById(R.id.forgotPassword).performClick();
    // Building from the recorded intent, rather than a fresh one, keeps whatever extras sign-in
    // attaches for the reset screen.
    Intent intent = shadowOf(signin).getNextStartedActivity();
    return Robolectric.buildActivity(ResetPasswordActivity.class, intent).setup().get();
  }

  private static void reset(ResetPasswordActivity activity, String email) {
    ((ConnectInputLayout) activity.findViewById(R.id.reset_password_email)).setInput(email);
    // Idling runs the debouncer's re-enable step after the previous tap, so the second reset call
    // in invalidEmailSendsNothing is not ignored.
    shadowOf(Looper.getMainLooper()).idle();
    activity.findViewById(R.id.reset_password_reset).performClick();
  }

  @Test
  public void resetSendsAndConfirms() {
    String email = Accounts.newEmail();
    // Created first so the reset targets a registered address; the returned session is not needed.
    Accounts.signUp(email, "longenough1");
    ResetPasswordActivity activity = open();
    reset(activity, email);

    // Waits for the service's answer, which arrives on another thread, to produce the dialog.
    TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.reset_password_sent_message, email),
        shadowOf(dialog).getMessage().toString());
    assertTrue(activity.findViewById(R.id.reset_password_reset).isEnabled());
    // assertFalse unboxes getValue(), so a null in-progress value would throw rather than fail.
    assertFalse(ViewModelProviders.of(activity).get(ResetPasswordViewModel.class).getInProgress().getValue());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // OK on the dialog is what finishes the screen, and the looper must run for the click to take
    // effect.
    assertTrue(activity.isFinishing());
  }

  @Test
  public void invalidEmailSendsNothing() {
    ResetPasswordActivity activity = open();
    ConnectInputLayout input = activity.findViewById(R.id.reset_password_email);
    // Empty input gets its own message, checked before the format.
    reset(activity, "");
    assertEquals(app.getString(R.string.email_error_empty), input.getErrorString());
    // An address with no dot after the @ is rejected as malformed.
    reset(activity, "someone@nowhere");
    assertEquals(app.getString(R.string.email_error), input.getErrorString());
    TestSupport.waitFor(() -> true);
    assertTrue(activity.findViewById(R.id.reset_password_reset).isEnabled());
    // No confirmation dialog appeared for either input.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }
}
