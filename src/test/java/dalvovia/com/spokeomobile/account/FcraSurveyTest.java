/*
 * Drives the compliance survey screen against the local service after each test signs up a fresh
 * account and hands its session to the REST client. start launches the screen as sign-up does,
 * shown waits until every option row fetched from the service has a laid-out view, row reaches a
 * row by adapter position, and submit taps the button and waits for a started activity or a
 * re-enabled button. The tests check which screen follows an accepted choice, the validation
 * messages, that rows checked before a recreate are dropped, and that a refused purpose opens the
 * termination screen and records the violation.
 */
package dalvovia.com.spokeomobile.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.TestSupport;
import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.activity.signup.AccountTerminatedActivity;
import dalvovia.com.spokeomobile.activity.signup.FCRAActivity;
import dalvovia.com.spokeomobile.api.RestClient;
import dalvovia.com.spokeomobile.util.Constants;

/** The compliance survey a new account (or a sign-in that needs it) is sent to. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class FcraSurveyTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    TestSupport.resetApp();
    TestSupport.server();
    // Signed up: the session the app keeps after sign-up.
    RestClient.getInstanceDefault(app).setSessionId(Accounts.signUp(Accounts.newEmail(), "longenough1"));
  }

  /** As sign-up opens it; waits for the options from the service. */
  private FCRAActivity open() {
    return shown(start().get());
  }

  private ActivityController<FCRAActivity> start() {
    // new_sign_up true marks the screen as reached right after sign-up; SigninTest expects false
    // when sign-in opens it.
    Intent intent = new Intent(app, FCRAActivity.class).putExtra("new_sign_up", true);
    return Robolectric.buildActivity(FCRAActivity.class, intent).setup();
  }

  private static FCRAActivity shown(FCRAActivity activity) {
    RecyclerView list = activity.findViewById(R.id.fcra_list_recycler_view);
    // A child count equal to the item count means every row has a view holder, so row() finds any
    // position; the class's 800dp height leaves room for all seven rows.
    TestSupport.waitFor(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getItemCount());
    return activity;
  }

  private static View row(FCRAActivity activity, int position) {
    RecyclerView list = activity.findViewById(R.id.fcra_list_recycler_view);
    // findViewHolderForAdapterPosition returns null for a row that is not laid out, which would
    // throw here; shown guards against that.
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  private static Intent submit(FCRAActivity activity) {
    // Idling lets the click debouncer re-enable clicks, so a second submit on the same screen is
    // not ignored.
    shadowOf(Looper.getMainLooper()).idle();
    activity.findViewById(R.id.fcra_button).performClick();
    // Either outcome ends the wait: an activity started for an accepted choice, or the button
    // enabled, which is how a rejected submission shows.
    TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null
        || activity.findViewById(R.id.fcra_button).isEnabled());
    // getNextStartedActivity consumes the intent and returns null when nothing was started, which
    // choiceRules relies on.
    return shadowOf(activity).getNextStartedActivity();
  }

  @Test
  public void permittedPurposeOpensTheMainScreen() {
    FCRAActivity activity = open();
    assertEquals(app.getString(R.string.fcra_create_account), ((Button) activity.findViewById(R.id.fcra_button)).getText().toString());
    RecyclerView list = activity.findViewById(R.id.fcra_list_recycler_view);
    // Seven options come from the service; position 1 is the purpose this test shows is accepted.
    assertEquals(7, list.getAdapter().getItemCount());
    assertEquals("Checking who is calling me", ((TextView) row(activity, 1).findViewById(R.id.fcra_list_item)).getText().toString());

    row(activity, 1).performClick();
    Intent next = submit(activity);
    assertEquals("dalvovia.com.spokeomobile.activity.contacts.ContactsActivity", next.getComponent().getClassName());
    assertTrue(activity.isFinishing());
    assertFalse(new SettingsManager(app).getBoolean(Constants.PrefKey.FCRAViolated));
  }

  @Test
  public void choiceRules() {
    FCRAActivity activity = open();
    TextView error = activity.findViewById(R.id.fcra_error);
    EditText other = activity.findViewById(R.id.fcra_other_input);

    // Submitting with nothing checked starts no activity and shows the selection error.
    assertNull(submit(activity));
    assertEquals(app.getString(R.string.fcra_selection_error), error.getText().toString());

    // "Other" (the last row) asks for a description before anything is sent.
    row(activity, 6).performClick();
    assertEquals(View.VISIBLE, other.getVisibility());
    assertNull(submit(activity));
    assertEquals(app.getString(R.string.fcra_other_error), error.getText().toString());
    assertTrue(other.isSelected());

    other.setText("Finding an old classmate");
    Intent next = submit(activity);
    assertEquals(View.GONE, error.getVisibility());
    assertEquals("dalvovia.com.spokeomobile.activity.contacts.ContactsActivity", next.getComponent().getClassName());
  }

  @Test
  public void rowsCheckedBeforeTheScreenTurnsAreNotSent() {
    ActivityController<FCRAActivity> screen = start();
    // Row 3 is one the last test shows is refused; it is clicked only on the first instance.
    row(shown(screen.get()), 3).performClick();  // a refused purpose, then the screen turns
    // recreate destroys and rebuilds the activity as a configuration change does, so the new
    // instance must load its rows again before row() works.
    FCRAActivity activity = shown(screen.recreate().get());
    row(activity, 1).performClick();
    // Reaching the main screen proves only the choice made after recreation was sent, not the
    // refused row from before.
    assertEquals("dalvovia.com.spokeomobile.activity.contacts.ContactsActivity",
        submit(activity).getComponent().getClassName());
  }

  @Test
  public void refusedPurposeClosesTheAccount() {
    FCRAActivity activity = open();
    row(activity, 0).performClick();
    // One refused row among the checked ones is enough to close the account, even with another row
    // also checked.
    row(activity, 3).performClick();
    Intent next = submit(activity);
    assertEquals(AccountTerminatedActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(new SettingsManager(app).getBoolean(Constants.PrefKey.FCRAViolated));
  }
}
