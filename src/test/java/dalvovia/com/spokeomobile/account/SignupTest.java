/*
 * Tests the sign-up screen against the local service. create fills email and password, sets the
 * terms check box and taps Create, idling the looper before the tap. The tests follow a new
 * account through the overlay-permission request to the survey and check the stored session, user
 * id and logged-in state; check validation errors for bad emails, passwords and unchecked terms;
 * check that a taken email offers sign-in with the address carried over; that a device over its
 * sign-up limit gets no dialog; and that the three links in the terms text each open a web page.
 */
package dalvovia.com.spokeomobile.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.TestSupport;
import dalvovia.com.spokeomobile.activity.profile.WebViewActivity;
import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.activity.signup.FCRAActivity;
import dalvovia.com.spokeomobile.activity.signup.SigninActivity;
import dalvovia.com.spokeomobile.activity.signup.SignupActivity;
import dalvovia.com.spokeomobile.util.Constants;
import dalvovia.com.spokeomobile.util.DeviceIdUtils;
import dalvovia.com.spokeomobile.views.ConnectInputLayout;

/** Sign-up, from the screen the onboarding's "Get started" opens. */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    TestSupport.resetApp();
    TestSupport.server();
  }

  private SignupActivity open() {
    return Robolectric.buildActivity(SignupActivity.class, new Intent(app, SignupActivity.class)).setup().get();
  }

  private static ConnectInputLayout input(Activity activity, int id) {
    return activity.findViewById(id);
  }

  private static void create(SignupActivity activity, String email, String password, boolean terms) {
    input(activity, R.id.emailAddress).setInput(email);
    input(activity, R.id.password).setInput(password);
    ((CheckBox) activity.findViewById(R.id.termsCheckBox)).setChecked(terms);
    // The button's listener takes one tap per main-looper turn.
    shadowOf(Looper.getMainLooper()).idle();
    activity.findViewById(R.id.create).performClick();
  }

  @Test
  public void newAccountGoesToTheSurvey() {
    SignupActivity activity = open();
    create(activity, Accounts.newEmail(), "longenough1", true);

    TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    // No overlay permission yet: the app asks for it first, and any answer goes on to the survey.
    Intent overlay = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
    shadowOf(activity).receiveResult(overlay, Activity.RESULT_CANCELED, null);

    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(FCRAActivity.class.getName(), next.getComponent().getClassName());
    // new_sign_up is true here, unlike the false value sign-in sends.
    assertTrue(next.getBooleanExtra("new_sign_up", false));
    assertTrue(activity.isFinishing());
    SettingsManager settings = new SettingsManager(app);
    // Session, user id and logged-in flag are all stored by the time the survey opens.
    assertFalse(settings.getString(Constants.PrefKey.SessionID).isEmpty());
    assertFalse(settings.getUserId().isEmpty());
    assertTrue(settings.isLoggedIn());
  }

  @Test
  public void invalidInputSendsNothing() {
    SignupActivity activity = open();
    // Three faults in one tap: an empty email, the five-letter password and unchecked terms each
    // show their own error.
    create(activity, "", "short", false);
    assertEquals(app.getString(R.string.email_error_empty), input(activity, R.id.emailAddress).getErrorString());
    // "short" gets the general password error, while "PassWord" below gets a different message, so
    // the two are judged by separate rules.
    assertEquals(app.getString(R.string.password_error), input(activity, R.id.password).getErrorString());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.terms_error).getVisibility());

    // A second tap on the same screen registers because create idles the looper before clicking.
    create(activity, "not-an-email", "PassWord", false);
    assertEquals(app.getString(R.string.email_error), input(activity, R.id.emailAddress).getErrorString());
    assertEquals(app.getString(R.string.password_error_password), input(activity, R.id.password).getErrorString());

    // Valid input with the terms unchecked: no account is made.
    String email = Accounts.newEmail();
    create(activity, email, "longenough1", false);
    // Runs the looper once so a request, if one had been queued, would have started.
    TestSupport.waitFor(() -> true);
    assertTrue(activity.findViewById(R.id.create).isEnabled());
    assertNull(shadowOf(activity).getNextStartedActivity());
    // signUp throws unless the service answers 200, so succeeding here proves the unchecked
    // attempt registered nothing.
    Accounts.signUp(email, "longenough1");
  }

  @Test
  public void takenEmailOffersSignIn() {
    String email = Accounts.newEmail();
    Accounts.signUp(email, "longenough1");
    SignupActivity activity = open();
    create(activity, email, "longenough2", true);

    TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
    // Cast to the androidx dialog because getLatestDialog returns the base Dialog type.
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals(app.getString(R.string.email_error_taken), input(activity, R.id.emailAddress).getErrorString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(SigninActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(email, next.getStringExtra("email"));
  }

  @Test
  public void throttledSignUpOpensNoDialog() {
    // The service allows a few sign-ups per device; the app's own device id has used them up.
    String deviceId = DeviceIdUtils.getGuid(app);
    // Five sign-ups from that device; the sixth, made from the screen, is then refused.
    for (int i = 0; i < 5; i++) {
      Accounts.post("/api/signup", "{\"email\":\"" + Accounts.newEmail() + "\",\"password\":\"longenough1\"}",
          deviceId, null);
    }
    SignupActivity activity = open();
    create(activity, Accounts.newEmail(), "longenough1", true);

    // The button being enabled again marks that the refused answer came back.
    TestSupport.waitFor(() -> activity.findViewById(R.id.create).isEnabled());
    Dialog dialog = ShadowDialog.getLatestDialog();
    // The check accepts either no dialog at all or one that exists but is not showing.
    assertTrue(dialog == null || !dialog.isShowing());
    assertFalse(input(activity, R.id.emailAddress).hasError());
    // Instead of an error message, the email's text field is left selected.
    assertTrue(Accounts.editText(input(activity, R.id.emailAddress)).isSelected());
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void termsLinksOpenTheirPages() {
    // Declares the WebView system feature; the links are then expected to open WebViewActivity
    // without the failed_web_view extra.
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
    SignupActivity activity = open();
    TextView terms = activity.findViewById(R.id.termsAndService);
    Spanned text = (Spanned) terms.getText();
    // Spans are matched to expected by index, so the array must hold them in the order Terms,
    // Privacy, categories.
    ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
    String[][] expected = {
        {"Terms of Use", app.getString(R.string.terms_text), app.getString(R.string.terms_link)},
        {"Privacy Policy", app.getString(R.string.privacy_text), app.getString(R.string.privacy_link)},
        {"categories", app.getString(R.string.categories_title), app.getString(R.string.categories_link)},
    };
    assertEquals(3, spans.length);
    for (int i = 0; i < spans.length; i++) {
      ClickableSpan span = spans[i];
      assertEquals(expected[i][0], text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
      span.onClick(terms);
      Intent page = shadowOf(activity).getNextStartedActivity();
      assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
      assertEquals(expected[i][1], page.getStringExtra("title_text"));
      // Only the part before "?" is compared, since the page URL carries a query string after the
      // link.
      assertTrue(page.getStringExtra("direct_url").startsWith(expected[i][2] + "?"));
      assertFalse(page.hasExtra("failed_web_view"));
    }
  }
}
